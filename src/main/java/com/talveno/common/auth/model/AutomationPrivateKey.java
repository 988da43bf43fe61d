/*
 * Mapped row of the AUTOMATION_PRIVATE_KEYS DynamoDB table, keyed by owner id through the
 * annotated getter and holding the key contents as a string. With access type NONE, JAXB binds
 * only the two fields marked @XmlElement.
 */
package com.talveno.common.auth.model;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@DynamoDBTable( tableName = "AUTOMATION_PRIVATE_KEYS" )
public class AutomationPrivateKey {

	@XmlElement
    private String ownerId;

	@XmlElement
    private String keyContents;

	/**
	 * With no attributeName set, DynamoDBReflectorHelper resolves this key to "ownerId".
	 */
	@DynamoDBHashKey
	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getKeyContents() {
		return keyContents;
	}

	public void setKeyContents(String keyContents) {
		this.keyContents = keyContents;
	}

}
