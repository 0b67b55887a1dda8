package com.prinovo.controller;

/** Reported to the listener with its notification; this library names no constant of it. */
public enum AlertCode {
}
