package com.prinovo.controller;

import com.prinovo.reader.ReaderTransactionType;

/** Turns the controller's values into the reader session's. */
final class ResultConverter {

  private ResultConverter() {
  }

  /** The session's type of the same name, or null for null. */
  static ReaderTransactionType convertTransactionType(TransactionType transactionType) {
    return transactionType == null ? null : ReaderTransactionType.valueOf(transactionType.name());
  }

  /** The characters as one string of their letters, such as "USD". */
  static String convertCurrencyCharacters(CurrencyCharacter[] currencyCharacters) {
    StringBuilder letters = new StringBuilder();
    for (CurrencyCharacter character : currencyCharacters) {
      letters.append(character.name());
    }
    return letters.toString();
  }
}
