/*
 * JAXB-bound settings for a KMS client: a region name and a list of KMSEntry key aliases. Access
 * type NONE means only the two annotated getters are bound.
 */
package com.talveno.common.auth.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class KMSServiceConfig {
	protected String regionName;
	/**
	 * Starts as an empty list, so getKeyAliases returns a non-null list unless the setter is given
	 * null.
	 */
	protected List<KMSEntry> keyAliases = new ArrayList<KMSEntry>();

	@XmlElement
	public List<KMSEntry> getKeyAliases() {
		return keyAliases;
	}

	public void setKeyAliases(List<KMSEntry> keyAliases) {
		this.keyAliases = keyAliases;
	}

	@XmlElement
	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}
}
