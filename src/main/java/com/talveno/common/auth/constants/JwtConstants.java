/*
 * Constants shared by JWT handling: two defaults and string identifiers for services.
 * DEFAULT_MAX_SKEW_IN_SECONDS of 300 allows five minutes of clock difference. Fields in an
 * interface are implicitly public static final, so each is a compile-time constant.
 */
package com.talveno.common.auth.constants;

public interface JwtConstants {
    /**
     * The unit of this expiry default is not stated here. Read the code that consumes it before
     * changing the value.
     */
    public final static int DEFAULT_EXPIRY = 5;
    public final static int DEFAULT_MAX_SKEW_IN_SECONDS = 300;

    /**
     * Identifiers for individual services. Each value is a plain lowercase string.
     */
    public final static String TALVENO_TRANSFER_API_ID = "talveno_transfer_api";
    public final static String AZURE_MARKETPLACE_ID = "azure_marketplace";
    public final static String LICENSE_SERVER_ID = "talveno_license_server";
    public final static String MEDIA_SHUTTLE_ID = "media_shuttle_cloud";
    public final static String TALVENO_FLIGHT_CONSOLE_ID = "talveno_flight_console";
    public final static String AWS_MARKETPLACE_SERVICE_ID = "aws_marketplace_service";
    public final static String LICENSE_PROVISIONING_SERVICE_ID = "license_provisioning_service";
    public final static String LICENSE_PROVISIONING_SERVICE_V2_ID = "license_provisioning_service_v2";
    public final static String METADATA_FORM_SERVICE_ID = "ms_metadata_form_service";
    public final static String FORM_DEFINITION_SERVICE_ID = "form_definition_service";
    public final static String TOKENIZER_SERVICE_ID = "tokenizer_service";

}
