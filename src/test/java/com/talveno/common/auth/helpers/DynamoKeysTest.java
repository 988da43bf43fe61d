package com.talveno.common.auth.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.talveno.common.auth.DynamoFixture;
import com.talveno.common.auth.caching.AccessKeysManager;
import com.talveno.common.auth.exception.PrivateKeyNotFoundException;
import com.talveno.common.auth.exception.PublicKeyNotFoundException;
import com.talveno.common.auth.model.AutomationPrivateKey;
import com.talveno.common.auth.model.PublicKey;
import com.talveno.common.auth.repositories.AccessKeysRepository;
import com.talveno.common.auth.repositories.PrivateKeyRepository;
import com.talveno.common.auth.repositories.PublicKeyRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DynamoKeysTest {
    private final AccessKeysHelper accessKeysHelper = new AccessKeysHelper(new AccessKeysRepository(DynamoFixture.MAPPER));
    private final PrivateKeyHelper privateKeyHelper = new PrivateKeyHelper(new PrivateKeyRepository(DynamoFixture.MAPPER));

    @Test
    public void expectedConsumersPublicKeysAreLoadedAndCached() throws Exception {
        Map<String, String> keys = accessKeysHelper.getExpectedPublicKeys(Arrays.asList("a", "b"));
        assertEquals(2, keys.size());
        AccessKeysManager manager = new AccessKeysManager();
        manager.populateKeys(keys);
        assertEquals(DynamoFixture.KEYS_OF_A.publicPem, manager.getPublicKeyContents("a"));
        assertEquals("key of b", manager.getPublicKeyContents("b"));
        assertNull(manager.getPublicKeyContents("c"));
    }

    @Test
    public void consumerWithoutKeyFails() {
        for (String[] consumers : new String[][]{{"a", "missing"}, {"missing"}}) {
            try {
                accessKeysHelper.getExpectedPublicKeys(Arrays.asList(consumers));
                fail("loaded " + Arrays.toString(consumers));
            } catch (PublicKeyNotFoundException expected) {
            }
        }
        assertNull(accessKeysHelper.getExpectedPublicKeys(null));
        assertNull(accessKeysHelper.getExpectedPublicKeys(Collections.emptyList()));
    }

    @Test
    public void issuersPrivateKeyIsLoaded() {
        AccessKeysManager manager = new AccessKeysManager();
        manager.setPrivateKeyContents(privateKeyHelper.getPrivateKey("a").getKeyContents());
        assertEquals(DynamoFixture.KEYS_OF_A.privatePem, manager.getPrivateKeyContents());
    }

    @Test(expected = PrivateKeyNotFoundException.class)
    public void missingPrivateKeyFails() {
        privateKeyHelper.getPrivateKey("missing");
    }

    @Test
    public void publicKeyIsLookedUpByOwnerId() {
        PublicKeyRepository repository = new PublicKeyRepository(DynamoFixture.MAPPER);
        assertEquals("key of c", repository.retrievePublicKeyByOwnerId("c").getKeyContents());
        assertNull(repository.retrievePublicKeyByOwnerId("missing"));
    }

    @Test
    public void keyNamesAndQueryRequestComeFromTheModel() {
        DynamoDBReflectorHelper reflector = new DynamoDBReflectorHelper();
        assertEquals("ownerId", reflector.getPrimaryHashKeyName(PublicKey.class));
        assertEquals("ownerId", reflector.getPrimaryHashKeyName(AutomationPrivateKey.class));
        assertNull(reflector.getPrimaryRangeKeyName(PublicKey.class));

        PublicKey hashKey = new PublicKey();
        hashKey.setOwnerId("b");
        DynamoDBQueryExpression<PublicKey> expression = new DynamoDBQueryExpression<PublicKey>().withHashKeyValues(hashKey);
        List<Map<String, AttributeValue>> items = DynamoFixture.CLIENT.query(reflector.createQueryRequestFromExpression("PUBLIC_KEYS", expression)).getItems();
        assertEquals(1, items.size());
        assertEquals("key of b", items.get(0).get("keyContents").getS());

        NumberedItem numberedKey = new NumberedItem();
        numberedKey.setNumber(7L);
        DynamoDBQueryExpression<NumberedItem> numbered = new DynamoDBQueryExpression<NumberedItem>().withHashKeyValues(numberedKey);
        assertEquals("7", reflector.createQueryRequestFromExpression("NUMBERED", numbered).getKeyConditions().get("number").getAttributeValueList().get(0).getN());
    }

    @DynamoDBTable(tableName = "NUMBERED")
    public static class NumberedItem {
        private Long number;

        @DynamoDBHashKey
        public Long getNumber() {
            return number;
        }

        public void setNumber(Long number) {
            this.number = number;
        }
    }
}
