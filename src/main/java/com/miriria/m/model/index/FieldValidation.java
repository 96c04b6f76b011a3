/*
 * Base for value rules on a field: subclasses decide single values in validate and compare their
 * configuration in equalsWithFieldValidation, while clone and backup keep the concrete type.
 */
package com.miriria.m.model.index;

import com.miriria.m.model.AbstractUuidEntity;

public abstract class FieldValidation extends AbstractUuidEntity {

	public abstract boolean validate(String value);
	
	@Override
	public FieldValidation clone() {
		return (FieldValidation) super.clone();
	}
	
	@Override
	public FieldValidation backup() {
		return (FieldValidation) super.backup();
	}
	
	public abstract boolean equalsWithFieldValidation(FieldValidation other);
}
