/*
 * Reads DynamoDB mapper annotations by reflection to find a class's hash and range key attribute
 * names, and builds a low-level QueryRequest from a DynamoDBQueryExpression. Key names come from
 * scanning the public no-argument get/is getters declared on a @DynamoDBTable class and not marked
 * @DynamoDBIgnore. Each name is the annotation's attributeName, or the bean property name when
 * that is blank. Found names are cached per class in static concurrent maps shared by all
 * instances. The query builder turns the expression's hash key object into EQ conditions through
 * the same getter scan and merges any range conditions into them.
 */
package com.talveno.common.auth.helpers;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;

import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DynamoDBReflectorHelper {

	/**
	 * Only non-null names are stored, so a class with no hash key is rescanned on every call and
	 * the lookup returns null.
	 */
	static Map<Class<?>, String> primaryHashKeyCache = new ConcurrentHashMap<Class<?>, String>();
	static Map<Class<?>, String> primaryRangeKeyCache = new ConcurrentHashMap<Class<?>, String>();

	public String getPrimaryHashKeyName(Class<?> clazz) {
		// The check and the put are not one atomic step, so two threads may both scan; they
		// compute the same name and the second put stores an equal value.
		if ( !primaryHashKeyCache.containsKey(clazz) ) {
			String hashKeyName = null;
			// getMethods returns methods in no set order, so if several getters carry the
			// annotation, whichever comes first wins.
			for ( Method m : getRelevantGetters(clazz) ) {
				hashKeyName = getHashKeyAttributeName(m);
				if ( hashKeyName != null ) {
					break;
				}
			}
			if ( hashKeyName != null ) {
				primaryHashKeyCache.put(clazz, hashKeyName);
			}
		}
		return primaryHashKeyCache.get(clazz);
	}

	public String getPrimaryRangeKeyName(Class<?> clazz) {
		if ( !primaryRangeKeyCache.containsKey(clazz) ) {
			String rangeKeyName = null;
			for ( Method m : getRelevantGetters(clazz) ) {
				rangeKeyName = getRangeKeyAttributeName(m);
				if ( rangeKeyName != null ) {
					break;
				}
			}
			if ( rangeKeyName != null ) {
				primaryRangeKeyCache.put(clazz, rangeKeyName);
			}
		}
		return primaryRangeKeyCache.get(clazz);
	}

	@SuppressWarnings("deprecation")
	public <T> QueryRequest createQueryRequestFromExpression(String tableName, DynamoDBQueryExpression<T> queryExpression) {
		QueryRequest queryRequest = new QueryRequest();

		queryRequest.setTableName(tableName);
		queryRequest.setConsistentRead(queryExpression.isConsistentRead());
		queryRequest.setScanIndexForward(queryExpression.isScanIndexForward());
		queryRequest.setIndexName(queryExpression.getIndexName());

		// The returned map is a fresh HashMap, so range conditions can be added to it. A range
		// condition on the same attribute name replaces the hash condition.
		Map<String, Condition> keyConditions = getHashKeyEqualsConditions(queryExpression.getHashKeyValues());
		Map<String, Condition> rangeConditions = queryExpression.getRangeKeyConditions();

		if ( rangeConditions != null && !rangeConditions.isEmpty() ) {
			keyConditions.putAll(rangeConditions);
		}
		queryRequest.setKeyConditions(keyConditions);

		queryRequest.setQueryFilter(queryExpression.getQueryFilter());
		queryRequest.setFilterExpression(queryExpression.getFilterExpression());
		queryRequest.setExpressionAttributeNames(queryExpression.getExpressionAttributeNames());
		queryRequest.setExpressionAttributeValues(queryExpression.getExpressionAttributeValues());

		return queryRequest;
	}

	protected List<Method> getRelevantGetters(Class<?> clazz) {
		List<Method> relevantGetters = new LinkedList<Method>();
		// getMethods includes inherited public methods, but isRelevantGetter drops any whose
		// declaring class lacks @DynamoDBTable, such as getClass from Object.
		for ( Method m : clazz.getMethods() ) {
			if ( isRelevantGetter(m) ) {
				relevantGetters.add(m);
			}
		}
		return relevantGetters;
	}

	protected Map<String, Condition> getHashKeyEqualsConditions(Object hashKeyWrapper) {
		Map<String, Condition> conditions = new HashMap<String, Condition>();
		// Exceptions thrown by invoking a getter are swallowed, so that key simply gets no
		// condition.
		for (Method getter : getRelevantGetters(hashKeyWrapper.getClass()) ) {
			if (getter.isAnnotationPresent(DynamoDBHashKey.class)) {
				Object hashKeyValue = null;
				try {
					// Number hash keys become N attribute values, and the rest are cast to String and
					// become S attribute values. A null value adds no condition.
					hashKeyValue = getter.invoke(hashKeyWrapper, (Object[])null);
					if (hashKeyValue != null) {
						// A Long 42 becomes N "42". A hash key that is neither a Number nor a
						// String fails the cast with a ClassCastException, which the catch below
						// does not cover.
						AttributeValue attributeValue = hashKeyValue instanceof Number ? new AttributeValue().withN(hashKeyValue.toString()) : new AttributeValue().withS((String)hashKeyValue);
						conditions.put( getHashKeyAttributeName(getter), new Condition().withComparisonOperator( ComparisonOperator.EQ )
																						.withAttributeValueList( attributeValue ) );
					}
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					//NOOP
				}
			}
		}
		return conditions;
	}

	private boolean isRelevantGetter(Method m) {
		return (m.getName().startsWith("get") || m.getName().startsWith("is"))
				&& m.getParameterTypes().length == 0
				&& m.getDeclaringClass().getAnnotation(DynamoDBTable.class) != null
				&& !m.isAnnotationPresent(DynamoDBIgnore.class);
	}

	private String getHashKeyAttributeName(Method hashKeyGetterMethod) {
		String hashKeyAttributeName = null;
		if ( hashKeyGetterMethod.getParameterTypes().length == 0
				&& hashKeyGetterMethod.isAnnotationPresent(DynamoDBHashKey.class) ) {
			DynamoDBHashKey dynamoDBHashKeyAnnotation = hashKeyGetterMethod.getAnnotation(DynamoDBHashKey.class);
			hashKeyAttributeName = dynamoDBHashKeyAnnotation.attributeName();
			// attributeName defaults to an empty string, so an unnamed @DynamoDBHashKey on
			// getOwnerId resolves to "ownerId".
			if ( hashKeyAttributeName == null || hashKeyAttributeName.length() == 0 ) {
				hashKeyAttributeName = extractJavaBeanAttributeName(hashKeyGetterMethod);
			}
		}
		return hashKeyAttributeName;
	}

	private String getRangeKeyAttributeName(Method rangeKeyGetterMethod) {
		String rangeKeyAttributeName = null;
		if ( rangeKeyGetterMethod.getParameterTypes().length == 0
				&& rangeKeyGetterMethod.isAnnotationPresent(DynamoDBRangeKey.class) ) {
			DynamoDBRangeKey dynamoDBRangKeyAnnotation = rangeKeyGetterMethod.getAnnotation(DynamoDBRangeKey.class);
			rangeKeyAttributeName = dynamoDBRangKeyAnnotation.attributeName();
			if ( rangeKeyAttributeName == null || rangeKeyAttributeName.length() == 0 ) {
				rangeKeyAttributeName = extractJavaBeanAttributeName(rangeKeyGetterMethod);
			}
		}
		return rangeKeyAttributeName;
	}

	/**
	 * "get" is tested before "is", and decapitalize keeps names whose first two letters are upper
	 * case, so getURL gives "URL" while getOwnerId gives "ownerId".
	 */
	private String extractJavaBeanAttributeName(Method getter) {
		String attributeName = null;
		if ( getter.getName().startsWith("get") ) {
			attributeName = getter.getName().substring("get".length());
		} else if ( getter.getName().startsWith("is") ) {
			attributeName = getter.getName().substring("is".length());
		}

		if ( attributeName != null ) {
			attributeName = Introspector.decapitalize(attributeName);
		}
		return attributeName;
	}
}
