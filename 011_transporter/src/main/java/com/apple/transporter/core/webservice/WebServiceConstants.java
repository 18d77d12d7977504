/*
 * Shared string keys for web-service argument maps and per-call JSON-RPC values. The ARGUMENT_DICT
 * keys name request entries such as checksum, gzip content and transport logs, each log in plain,
 * compressed and file form. The JSON_RPC2 keys name values such as the operation name, response
 * object, string and map, result map and service method.
 */
package com.apple.transporter.core.webservice;

public interface WebServiceConstants {
    String ARGUMENT_DICT__CHECKSUM_KEY                          = "Checksum";
    String ARGUMENT_DICT__GZIP_CONTENT_KEY                      = "GzipContent";

    String ARGUMENT_DICT__TRANSPORT_LOG_KEY                     = "TransportLog";
    String ARGUMENT_DICT__TRANSPORT_LOG_COMPRESSED_KEY          = "TransportLogCompressed";
    String ARGUMENT_DICT__TRANSPORT_LOG_FILE_KEY                = "TransportLogFile";

    String ARGUMENT_DICT__EXTRA_TRANSPORT_LOG_KEY               = "ExtraTransportLog";
    String ARGUMENT_DICT__EXTRA_TRANSPORT_LOG_COMPRESSED_KEY    = "ExtraTransportLogCompressed";
    String ARGUMENT_DICT__EXTRA_TRANSPORT_LOG_FILE_KEY          = "ExtraTransportLogFile";

    String PRIVATE_SERVER_EXCEPTION_KEY                         = "$SERVER_EXCEPTION$";
    String JSON_RPC2_ID                                         = "id";

    String JSON_RPC2_OPERATION_NAME = "JSON_RPC2_OPERATION_NAME";
    String JSON_RPC2_RESPONSE_OBJECT = "JSON_RPC2_RESPONSE_OBJECT";
    String JSON_RPC2_RESPONSE_STRING = "JSON_RPC2_RESPONSE_STRING";
    String JSON_RPC2_RESPONSE_MAP = "JSON_RPC2_RESPONSE_MAP";
    String JSON_RPC2_RESULT_MAP = "JSON_RPC2_RESULT_MAP";
    String JSON_RPC2_SERVICE_METHOD = "JSON_RPC2_SERVICE_METHOD";

    /**
     * Lower-case checksum, a different string from the ARGUMENT_DICT Checksum key, so the two
     * match different map entries.
     */
    String SESSION_AUTH_CHECKSUM                                = "checksum";
}
