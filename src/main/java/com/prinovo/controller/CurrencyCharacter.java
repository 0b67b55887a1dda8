package com.prinovo.controller;

/** A letter of the currency name that the reader shows; startTransaction takes one to three. */
public enum CurrencyCharacter {
  A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z
}
