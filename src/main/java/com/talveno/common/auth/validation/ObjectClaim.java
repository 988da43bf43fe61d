/*
 * Represents one expected property of a JSON object carried inside a token: a field name, the
 * expected value, and an optional type that says whether the value is plain text or a SHA-256 hex
 * digest. applyJsonObject fills the claim from a JSON entry, matches compares a candidate string
 * against it, and toJSON writes it back in the same name/value/type shape.
 */
package com.talveno.common.auth.validation;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class ObjectClaim {
    private static final String VALUE = "value";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private String name;
    private String value;
    private ValueTypes type;

    public enum ValueTypes {
        STRING,
        SHA256
    }

    public ObjectClaim() {}

    public ObjectClaim(String name, String value) {
        this(name, value, null);
    }

    public ObjectClaim(String name, String value, ValueTypes type) {
        setClaim(name);
        setValue(value);
        setType(type);
    }

    /**
     * Mutates and returns this object so it can be chained after new ObjectClaim(); name and value
     * are read with getString, and its JSONException reaches the caller.
     */
    public ObjectClaim applyJsonObject(JSONObject jsonObject) throws JSONException {
        setClaim(jsonObject.getString(NAME));
        setValue(jsonObject.getString(VALUE));

        try { // valueOf throws if the type is missing or not a ValueTypes constant
            ValueTypes type = ValueTypes.valueOf(jsonObject.optString(TYPE));
            setType(type);
        }
        catch (NullPointerException | IllegalArgumentException e) {
            setType(null);  // Missing or unknown type falls back to no type
        }

        return this;
    }

    public boolean matches(String toMatch) {
        // Collapses one or more backslashes followed by n or by a newline into a single newline,
        // so a backslash and n written as two characters compare equal to a real line break.
        toMatch = toMatch.replaceAll("\\\\+(n|\\n)", "\n");
        if (getType() == ValueTypes.SHA256) {
            // sha256Hex yields lowercase hex, so a SHA256 claim value must be stored in lowercase
            // to match.
            toMatch = DigestUtils.sha256Hex(toMatch);
        }
        return getValue().equals(toMatch);
    }

    public String toJSON() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(NAME, getName());
            jsonObject.put(VALUE, getValue());
            // A null type is left out, and applyJsonObject turns a missing type back into null, so
            // the round trip keeps it.
            if (getType() != null) {
                jsonObject.put(TYPE, getType().name());
            }
            return jsonObject.toString();
        }
        catch (JSONException e) {
            throw new ObjectClaimException("Failed to create JSON string from ObjectClaim", e);
        }
    }

    public String getName() {
        return name;
    }

    public void setClaim(String claimName) {
        this.name = claimName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ValueTypes getType() {
        return type;
    }

    public void setType(ValueTypes type) {
        this.type = type;
    }
}
