package com.prinovo.controller;

/** Battery warnings that the reader adds to its replies. */
public enum BatteryLevel {
  LOW, CRITICALLY_LOW
}
