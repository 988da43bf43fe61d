package com.talveno.common.auth.model;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;

@DynamoDBTable( tableName = "PUBLIC_KEYS" )
public class PublicKey {

    private String ownerId;

    private String keyContents;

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
