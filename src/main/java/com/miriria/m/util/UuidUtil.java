/*
 * Hands out UUID strings from one shared generator and compares UuidEntity objects by their UUID
 * strings.
 */
package com.miriria.m.util;

import com.miriria.m.model.UuidEntity;

/**
 * Class to generate UUID.
 *
 */
public final class UuidUtil {

	private final static UuidGenerator uuidgen = new UuidGenerator();

	private UuidUtil() {
	}

	public static String generateUuid() {
		return uuidgen.generateUuid();
	}

	/**
	 * True for the same instance, or for another UuidEntity with an equal non-null UUID; any null
	 * argument or null UUID gives false.
	 */
	public static boolean uuidEntitiesEqual(UuidEntity entity, Object other) {
		if (entity != null && other != null) {
			if (entity == other) {
				return true;
			} else if (!(other instanceof UuidEntity)) {
				return false;
			} else {
                String entityUuid = entity.getUuid();
                String otherUuid = ((UuidEntity) other).getUuid();
                return entityUuid != null && otherUuid != null && entityUuid.equals(otherUuid);
			}
		} else {
			return false;
		}
	}
}
