/*
 * Validates a string against a JSON-serialized regular expression and compares two validations by
 * exact class and pattern; clone and backup only narrow the supertype's result type.
 */
package com.miriria.m.model.index;

import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Validates a property using a regular expression.
 * 
 * An empty or null pattern is considered valid.
 */
public class RegexValidation extends FieldValidation implements Serializable {

	private static final long serialVersionUID = 7604439927327106201L;
	
	@JsonProperty
	protected String pattern;

    public RegexValidation()
    {
    	pattern = "";
    }

    @Override
	public boolean validate(final String value)
    {
    	if (getPattern() == null || getPattern().isEmpty())
    		return true;  //consider current field valid if pattern is empty

    	final String p = getPattern();
    	
    	// Runs only once a pattern is set: a null or whitespace-only value then fails, even for a
    	// pattern such as \s* that would match it.
    	if (value == null || value.trim().equals(""))
    		return false;
    	
    	try {
			// matches needs the whole value to match, so pattern [0-9]+ rejects 12a; the pattern
			// is compiled anew on each call.
			return Pattern.matches(p, value);
		} catch (final Exception e) {  //some exception thrown due to malformed regex pattern
			return false;
		}
    }
    
	public String getPattern()
	{
		return pattern;
	}
	
	public void setPattern(final String pattern)
	{
		this.pattern = pattern;
	}

    @Override
    public RegexValidation clone() {
        return (RegexValidation)super.clone();
    }

    @Override
    public RegexValidation backup() {
        return (RegexValidation)super.backup();
    }

    @Override
    public boolean equalsWithFieldValidation(final FieldValidation obj) {
        if ( obj == null )
            return false;

        // Exact class check, so an instance of a subclass never equals a plain RegexValidation.
        if ( getClass() != obj.getClass() )
            return false;

        final RegexValidation other = (RegexValidation) obj;

        if ((pattern == null) ? other.pattern != null : !pattern.equals(other.pattern)) {
            return false;
        }
        return true;
    }
}
