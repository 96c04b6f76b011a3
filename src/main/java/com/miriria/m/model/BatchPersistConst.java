package com.miriria.m.model;

import java.io.File;

/**
 * init must run before either getter, otherwise they throw. The passed files are stored without
 * checks.
 */
public class BatchPersistConst {

	private static File batchesDir;
	private static File spoolDir;
	public static String SEP = System.getProperty("file.separator");
	private static boolean initialized = false;

	/**
	 * Guards against reading unset static paths.
	 */
	private static void checkInit() {
		if (!initialized) {
			throw new RuntimeException("BatchPersistConst has not been initialized");
					
		}
	}
	
	/**
	 * Initiaslize the set of const, which needs to be done early on 
	 *
	 * @param batchesDir
	 * @param spoolDir
	 */
	public static void init(File batchesDir, File spoolDir) {
		BatchPersistConst.batchesDir=batchesDir;
		BatchPersistConst.spoolDir = spoolDir;
		
		initialized = true;
	}
	
	public static File getBatchesDir() {
		checkInit();
		return batchesDir;
	}

	public static File getSpoolDir() {
		checkInit();
		return spoolDir;
	}

	
}
