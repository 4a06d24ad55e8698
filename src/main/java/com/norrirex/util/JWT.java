/*
 * Parses a compact JWT of three dot-separated URL-safe Base64 segments into header and claims maps
 * plus the raw signature bytes. Both JSON segments are parsed through a shared script engine. When
 * a signature provider is given, the header must name a real algorithm, and the signature is
 * checked over the first two segments as they appeared in the token. When the provider is null,
 * the token is parsed but its signature is not checked.
 */
package com.norrirex.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

@SuppressWarnings("unchecked")
public class JWT {

    /**
     * One engine, created when the class loads, serves all parses and is used only to evaluate a
     * fixed JSON.parse expression.
     */
    private static final ScriptEngine JS_ENGINE = new ScriptEngineManager().getEngineByName("javascript");
    
    private Map<String, Object> header;
    private Map<String, Object> claims;
    private byte[] signature;

    public Map<String, Object> getHeader() {
        return header;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }

    public byte[] getSignature() {
        return signature;
    }
    
    public static JWT parse(String token, JWTSignatureProvider provider) throws IllegalArgumentException, SecurityException {
        // split drops trailing empty strings, so a token with an empty signature segment yields
        // fewer than three parts and is rejected.
        String[] parts = token.split("\\.");
        
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid jwt format.");
        }
        
        // The URL-safe decoder throws IllegalArgumentException on characters outside its alphabet,
        // which matches the declared exception.
        Map<String, Object> header = toJson(Base64.getUrlDecoder().decode(parts[0]), "header");
        Map<String, Object> claims = toJson(Base64.getUrlDecoder().decode(parts[1]), "claims");
        byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
        
        JWT jwt = new JWT();
        jwt.header = header;
        jwt.claims = claims;
        jwt.signature = signature;
        
        String alg = (String) header.get("alg");
        if (provider != null) {
            // An absent or "none" algorithm is rejected before any key lookup.
            if (alg == null || "none".equalsIgnoreCase(alg)) {
                throw new SecurityException("Signature validation failed for this jwt.");
            }
            verifySignature(provider, jwt, parts);
        }
        
        return jwt;
    }
    
    private static Map<String, Object> toJson(byte[] bytes, String part) throws IllegalArgumentException {
        try {
            // A fresh decoder reports malformed UTF-8 as CharacterCodingException instead of
            // substituting characters, and that is rethrown as IllegalArgumentException naming the
            // part.
            CharBuffer cb = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
            String json = cb.toString();
            
            // the text is parsed as data, never evaluated as script
            Bindings bindings = JS_ENGINE.createBindings();
            // The text is passed in as a binding, so the expression itself never changes.
            bindings.put("json", json);
            return (Map<String, Object>) JS_ENGINE.eval("Java.asJSONCompatible(JSON.parse(json))", bindings);
        } catch (CharacterCodingException | ScriptException e) {
            throw new IllegalArgumentException(
                    String.format("Failed to parse jwt %s. Caused by: %s", part, e.getMessage()), e);
        }
    }
    
    private static void verifySignature(JWTSignatureProvider provider, JWT jwt, 
            String[] parts) throws SecurityException {
        try {
            Signature sig = provider.getSignature(jwt.header);
            // The signed input is the encoded header and claims text joined by a dot, not the
            // decoded JSON.
            sig.update((parts[0] + "." + parts[1]).getBytes());
            if (!sig.verify(jwt.signature)) {
                throw new SecurityException("Signature validation failed for this jwt.");
            }
        } catch (SignatureException | InvalidKeyException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            // Provider and crypto failures are all reported as SecurityException, the same type as
            // a plain verification failure.
            throw new SecurityException(
                    String.format("Failed to verify jwt. Caused by: %s", e.getMessage()), e);
        }
    }
    
    /**
     * The provider picks the Signature from the parsed header; verifySignature only calls update
     * and verify on it.
     */
    public static interface JWTSignatureProvider {
        Signature getSignature(Map<String, Object> header) throws 
                InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException;
    }
}
