package com.norrirex.jdbc;

/**
 * This is a helper class to decompose SQL text into parts:
 * <ul>
 * <li>normal text
 * <li>text within a single quote
 * <li>text within a double quote
 * <li>text within a square bracket quote
 * <li>line comment
 * <li>block comment
 * </ul>
 * 
 */

public class SQLSegmentScanner
{
  public static enum Type {
    NORMAL,
    SINGLE_QUOTE,
    DOUBLE_QUOTE,
    SQUARE_BRACKET_QUOTE,
    COMMENT_LINE,
    COMMENT_BLOCK
  }

  private final String sql;
  private Type t = Type.NORMAL;
  private int i = 0;
  private StringBuilder sb = new StringBuilder();
  private char c_1 = ' ';
  private char c0 = ' ';
  private char c1 = ' ';
  
  /**
   * SQL Segment data object.
   */
  public static class SQLSegment
  {
    private Type type;
    private String text;
    
    /**
     * Constructor.
     */
    private SQLSegment() {}

    /**
     * Constructor.
     * 
     * @param type {@link Type}
     * @param text String text
     */
    private SQLSegment(Type type, String text)
    {
      this.type = type;
      this.text = text;
    }
    
    /**
     * Returns type {@link Type}.
     * 
     * @return type {@link Type}
     */
    public Type getType()
    {
      return type;
    }


    /**
     * Sets type {@link Type}.
     * 
     * @param t type {@link Type}
     */
    public void setType(Type t)
    {
      this.type = t;
    }

    /**
     * Returns text string.
     * 
     * @return text string
     */
    public String getText()
    {
      return text;
    }

    /**
     * Sets text string.
     * 
     * @param txt text string
     */
    public void setText(String txt)
    {
      this.text = txt;
    }

    @Override
    public String toString()
    {
      return String.format("%s[type = %s, text = %s]", SQLSegment.class.getSimpleName(), this.type, this.text);
    }
  }

  /**
   * Constructor.
   * 
   * @param sql string text
   */
  public SQLSegmentScanner(String sql)
  {
    this.sql = sql + " ";
  }

  /**
   * Gets next SQLSegment data object.
   * 
   * @return SQLSegment
   */
  public synchronized SQLSegment next()
  {
    if (i >= sql.length() - 1) {
      return null;
    }

    Type nt = t;
    
    while (i < sql.length() - 1) {
      if (i >= 1) {
        c_1 = sql.charAt(i - 1);
      }
      c0 = sql.charAt(i);
      c1 = sql.charAt(i + 1);

      sb.append(c0); // here 1st char is appended

      switch (t) {
        case NORMAL:
          if (c0 == 'N' && c1 == '\'' && !Character.isLetterOrDigit(c_1) && c_1 != '_') {
            nt = Type.SINGLE_QUOTE;
            sb.append(c1); // here 2nd char is appended as part of the string start
            ++i;
          }
          else if (c0 == '\'') { // here owns the 1st char of the string start, later there is an exit check
            nt = Type.SINGLE_QUOTE;
          }
          else if (c0 == '"') { // here owns the 1st char of the string start, later there is an exit check
            nt = Type.DOUBLE_QUOTE;
          }
          else if (c0 == '[') { // here owns the 1st char of the string start, later there is an exit check
          nt = Type.SQUARE_BRACKET_QUOTE;
          }
          else if (c0 == '-' && c1 == '-') {
            nt = Type.COMMENT_LINE;
            sb.append(c1); // here 2nd char is appended as part of the comment start
            ++i;
          }
          else if (c0 == '/' && c1 == '*') {
            nt = Type.COMMENT_BLOCK;
            sb.append(c1); // here 2nd char is appended as part of the comment start
            ++i;
          }

          break;
        case SINGLE_QUOTE:
          if (c0 == '\'' && c1 != '\'') {
            nt = Type.NORMAL;
          }
          else if (c0 == '\'' && c1 == '\'') { // skip next 1 char, they form a single quote escape
            sb.append(c1);
            ++i;
          }

          break;

        case DOUBLE_QUOTE:
          if (c0 == '"' && c1 != '"') {
            nt = Type.NORMAL;
          }
          else if (c0 == '"' && c1 == '"') { // skip next 1 char, they form a double quote escape
            sb.append(c1);
            ++i;
          }

          break;
        case SQUARE_BRACKET_QUOTE:
          if (c0 == ']' && c1 != ']') {
          nt = Type.NORMAL;
          }
          else if (c0 == ']' && c1 == ']') { // skip next 1 char, they form a closing bracket escape
            sb.append(c1);
            ++i;
          }

          break;
        case COMMENT_LINE:
          if (c0 == '\r' && c1 == '\n') {
            nt = Type.NORMAL;
            sb.append(c1); // here 2nd char is appended as part of the comment end
            ++i;
          }
          else if (c0 == '\n') {
            nt = Type.NORMAL;
          }
          break;
        case COMMENT_BLOCK:
          if (c0 == '*' && c1 == '/') {
            nt = Type.NORMAL;
            sb.append(c1); // here 2nd char is appended as part of the comment end
            ++i;
          }
          break;
      }

      ++i;

      if (nt != t) {
        String str = null;

        switch (nt) {
          case NORMAL:
            str = sb.toString();
            break;
          case SINGLE_QUOTE:
            if (c0 == 'N') {
              str = sb.substring(0, sb.length() - 2); // this exclude both N and '
            }
            else {
              str = sb.substring(0, sb.length() - 1); // this exclude quote'
            }
            break;
          case DOUBLE_QUOTE:
            str = sb.substring(0, sb.length() - 1); // this exclude quote"
            break;
          case SQUARE_BRACKET_QUOTE:
            str = sb.substring(0, sb.length() - 1); // this exclude bracket [
            break;
          case COMMENT_LINE:
          case COMMENT_BLOCK:
            str = sb.substring(0, sb.length() - 2); // this exclude comment start -- or /*
            break;
        }

        sb.delete(0, str.length());
        Type tt = t;
        t = nt;
        return new SQLSegment(tt, str);
      }
    }

    return new SQLSegment(t, sb.toString());
  }
}
