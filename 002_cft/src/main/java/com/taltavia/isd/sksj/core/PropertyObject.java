/*
 * Holds two store flags and a certificate hash. Setting the hash also sets systemStore to whether
 * the hash is non-empty.
 */
package com.taltavia.isd.sksj.core;

public class PropertyObject {
	
	private boolean systemStore;
	private boolean keyInSystemStore;
	private String certHash;
	
	public boolean isSystemStore() {
		return this.systemStore;
	}
	
	public void setSystemStore(boolean systemStore) {
		this.systemStore = systemStore;
	}
	
	public boolean isKeyInSystemStore() {
		return this.keyInSystemStore;
	}
	
	public void setKeyInSystemStore(boolean keyInSystemStore) {
		this.keyInSystemStore = keyInSystemStore;
	}
	
	public String getCertHash() {
		return this.certHash;
	}
	
	/**
	 * The order of calls matters: a later setSystemStore call overrides this derived flag, while
	 * an earlier one is overwritten. For example, null or "" sets it to false.
	 */
	public void setCertHash(String certHash) {
		this.certHash = certHash;
		this.systemStore = isValidCertHash();
	}
	
	public boolean isValidCertHash() {
		return ( (this.certHash != null) && (this.certHash.length() != 0) );
	}
}
