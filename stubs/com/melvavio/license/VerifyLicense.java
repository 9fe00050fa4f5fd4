/*
 * Stand-in for the outside licence library, which can't be had here.
 * It makes no key and accepts none: verify() always refuses.
 */
package com.melvavio.license;

public class VerifyLicense {

	private String licFilePath;
	private String pid;

	public void setLicFilePath(String licFilePath) {
		this.licFilePath = licFilePath;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public boolean verify() {
		return false;
	}
}
