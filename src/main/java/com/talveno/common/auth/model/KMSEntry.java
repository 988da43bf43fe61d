package com.talveno.common.auth.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One keyAliases entry of a KMSServiceConfig: the environment it belongs to and its KMS key alias.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class KMSEntry {
	protected String environmentName;
	protected String keyAlias;

	@XmlElement
	public String getEnvironmentName() {
		return environmentName;
	}

	public void setEnvironmentName(String environmentName) {
		this.environmentName = environmentName;
	}

	@XmlElement
	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}
}
