/*
 * Lists SQLSTATE class codes, each with a readable meaning, and derives both the two-character
 * class code and the generic state code ending in 000 from the constant's name.
 */
package com.norrirex.jdbc;

public enum SQLStateClass {
  /**
   * Each constant is C followed by the two-character class, because a Java identifier cannot start
   * with a digit.
   */
  C00("Unqualified Successful Completion"),
  C01("Warning"),
  C02("No Data"),
  C07("Dynamic SQL Error"),
  C08("Connection Exception"),
  C09("Triggered Action Exception"),
  C0A("Feature Not Supported"),
  C0F("Invalid Token"),
  C21("Cardinality Violation"),
  C22("Data Exception"),
  C23("Constraint Violation"),
  C24("Invalid Cursor State"),
  C25("Invalid Transaction State"),
  C26("Invalid SQL Statement Identifier"),
  C28("Invalid Authorization Specification"),
  C2D("Invalid Transaction Termination"),
  C2E("Invalid Connection Name"),
  C34("Invalid Cursor Name"),
  C38("External Function Exception"),
  C39("External Function Call Exception"),
  C40("Transaction Rollback"),
  C42("Syntax Error or Access Rule Violation"),
  C44("WITH CHECK OPTION Violation"),
  C46("Java DDL"),
  C51("Invalid Application State"),
  C54("SQL or Product Limit Exceeded"),
  C55("Object Not in Prerequisite State"),
  C56("Miscellaneous SQL or Product Error"),
  C57("Resource Not Available or Operator Intervention"),
  C58("System Error");

  private final String meaning;
  private final String stateCode;
  
  private SQLStateClass(String meaning) {
    this.meaning = meaning;
    // Characters 1 and 2 of the name give the class, so C42 yields the state code 42000.
    this.stateCode = name().substring(1, 3) + "000";
  }
  
  public String getClassCode() {
    // These are the same two characters as in stateCode, without the 000 suffix, so C0A returns
    // 0A.
    return name().substring(1, 3);
  }

  public String getMeaning() {
    return meaning;
  }

  public String getStateCode() {
    return stateCode;
  }
}
