/*
 * Scans a query string for successive calls of one named function and splits each call's argument
 * list. Positional arguments come first. After the first name=value argument, every later argument
 * must also be a pair, and pairs are collected per case-insensitive name. Each next() call resumes
 * after the previous match and refreshes the argument collections. It also records an extended
 * range that grows outward over whitespace and any directly enclosing parentheses. The accessors
 * reflect only the most recent successful next().
 */
package com.norrirex.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionFinder {
    /**
     * Matches the literal name when no word character precedes it, then optional whitespace and a
     * parenthesised list that may nest up to two further levels of parentheses.
     */
    private static final String FUNCTION_PATTERN = "(?<!\\w)\\Q%s\\E\\s*\\(([^()]++|\\(([^()]++|\\([^()]*\\))*\\))*\\)";
    /**
     * Splits on a comma and its surrounding whitespace only when an even number of double quotes
     * follows it to the end of the text, so commas inside quoted strings are kept.
     */
    private static final Pattern CSV_PATTERN = Pattern.compile("\\s*,\\s*(?=([^\"]*\"[^\"]*\")*[^\"]*$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
    /**
     * The name is a word or a double-quoted string; the value is either quoted or everything after
     * the first equals sign.
     */
    private static final Pattern PV_PAIR_PATTERN = Pattern.compile("([\\w]+|\"[^\"]+\")\\s*=\\s*(\".*\"|.*)");
    
    private final String query;
    private final String funcName;
    private final Matcher funcMatcher;
    private int index;
    private int exStart = 0;
    private int exEnd = 0;
    
    // contains indexed arguments
    private List<String> indexedArgs = new ArrayList<>();

    // contains named parameters.
    private TreeMap<String, List<String>> namedParams = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    
    public FunctionFinder(String query, String funcName) {
        this.query = query;
        this.funcName = funcName;
        this.funcMatcher = Pattern.compile(String.format(FUNCTION_PATTERN, this.funcName), 
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE)
            .matcher(this.query);
        this.index = 0;
    }
    
    public boolean next() throws SQLException {
        this.indexedArgs.clear();
        this.namedParams.clear();
        
        // Searching from the previous match end keeps successive matches from overlapping.
        if (this.funcMatcher.find(this.index)) {
            this.index = this.funcMatcher.end();
            // The match starts exactly at the name because the lookbehind consumes nothing, so
            // skipping the name's length leaves the whitespace and the parenthesised list.
            String argList = this.query.substring(this.funcMatcher.start() + this.funcName.length(), this.funcMatcher.end()).trim();
            
            // remove ().
            argList = argList.substring(1, argList.length() - 1).trim();
            
            // The -1 limit keeps empty pieces. "a, b=1" yields indexed [a] and b:[1], while
            // "foo()" yields one empty indexed argument.
            String[] args = CSV_PATTERN.split(argList, -1);
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                
                // Once a pair has been seen, every remaining argument goes through
                // extractNamedParameters, which throws SQLException if no name=value is found.
                if (this.namedParams.size() == 0) {
                    Matcher m = PV_PAIR_PATTERN.matcher(arg);
                    if (m.matches()) {
                        extractNamedParameters(arg);
                    } else {
                        this.indexedArgs.add(arg);
                    }
                } else {
                    extractNamedParameters(arg);
                }
            }
            
            // extend to include ().
            int start = this.funcMatcher.start(); 
            int end = this.funcMatcher.end();
            // Example: in "select ( foo(1) ) from t" the match spans 9 to 15. Whitespace widens it
            // to 8 and 16, the bracket pair then gives 7 and 17, and whitespace again gives 6 and
            // 18 before 't' stops the loop. The previous extended end bounds the backward scan.
            while (true) {

                // scan to include preceding whitespaces
                while (start - 1 > this.exEnd && Character.isWhitespace(this.query.charAt(start - 1))) {
                    start--;
                }
                
                // scan to include following whitespaces
                while (end < this.query.length() && Character.isWhitespace(this.query.charAt(end))) {
                    end++;
                }
                
                // no more match.
                if (start - 1 <= this.exEnd) {
                    break;
                    
                // no open bracket preceding.
                } else if (this.query.charAt(start - 1) != '(') {
                    break;
               
               // no close bracket following. 
                } else if (end >= this.query.length() || this.query.charAt(end) != ')') {
                    break;
                }
                
                start--;
                end++;
            }
            
            this.exStart = start;
            this.exEnd = end;
            return true;
        } else {
            // Parking the index at the end makes every further next() return false.
            this.index = this.query.length();
            return false;
        }
    }
    
    private void extractNamedParameters(String pair) throws SQLException {
        Matcher m = PV_PAIR_PATTERN.matcher(pair);
        if (m.find()) {
            String name = m.group(1).trim();
            if (name.charAt(0) == '\"') {
                // A quoted name loses its outer quotes and doubled quotes collapse to one.
                name = name.substring(1, name.length() - 1).replaceAll("\"\"", "\"");
            }
            String values = m.group(2).trim();
            if (!values.isEmpty() && values.charAt(0) == '\"') {
                values = values.substring(1, values.length() - 1).replaceAll("\"\"", "\"").trim();
            }
            
            List<String> list = this.namedParams.get(name);
            if (list == null) {
                list = new ArrayList<>();
                this.namedParams.put(name, list);
            }
            
            // [ ... ], multi-valued.
            if (!values.isEmpty() && values.charAt(0) == '[' && values.charAt(values.length() - 1) == ']') {
                for (String v : CSV_PATTERN.split(values.substring(1, values.length() - 1).trim(), -1)) {
                    v = v.trim();
                    list.add(v);
                }
            } else if (!list.contains(values)) {
                list.add(values);
            }
            
        } else {
            throw new SQLException(String.format("Parameter name-value pair is not in \"name\"=\"value\" format: %s.", pair));
        }
    }
    
    /**
     * These are the raw match bounds; after next() returns false, Matcher throws
     * IllegalStateException here.
     */
    public int start() {
        return this.funcMatcher.start();
    }
    
    public int end() {
        return this.funcMatcher.end();
    }
    
    public int extendedStart() {
        return this.exStart;
    }
    
    public int extendedEnd() {
        return this.exEnd;
    }
    
    public List<String> getIndexedArgs() {
        return this.indexedArgs;
    }
    
    public TreeMap<String, List<String>> getNamedParams() {
        return this.namedParams;
    }
}
