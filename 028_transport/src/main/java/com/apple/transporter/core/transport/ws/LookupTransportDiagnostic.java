/*
 * Describes the "lookupTransportDiagnostic" web service call: ITP and EH each send a new
 * AuthenticationArguments under the same operation name and have the reply bound to Results.
 * Results holds a list of TransportPod entries, logging levels and a certificate/token map.
 * Jackson fills each field from the JSON key named in its @JsonProperty, and each field's @Log
 * annotation marks whether it may appear in logs. Callers reach the pod list through
 * getPreferredTransportPods and each pod's hosts through getHosts.
 */
package com.apple.transporter.core.transport.ws;

import com.apple.transporter.core.util.Log;
import com.apple.transporter.core.util.Log.Loggability;
import com.apple.transporter.core.webservice.EncodingHouseServiceMethod;
import com.apple.transporter.core.webservice.ItunesProducerServiceMethod;
import com.apple.transporter.core.ws.dto.requests.AuthenticationArguments;
import com.apple.transporter.core.ws.dto.results.BaseResults;
import com.apple.transporter.core.ws.dto.results.UnknownResults;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Common interface for the Web service method called "lookupTransportDiagnostic".
 */
public interface LookupTransportDiagnostic {

   /** The name of the operation. */
   final static String OPERATION_NAME = "lookupTransportDiagnostic";

   /**
    * Results for the "lookupTransportDiagnostic" method.
    */
   public static class Results extends BaseResults {

      /**
       * Bound from the "PreferredTransportPods" array; Jackson leaves it null when the key is
       * absent, so callers of the getter must handle null.
       */
      @JsonProperty("PreferredTransportPods") @Log
      private List<TransportPod> preferredTransportPods;

      /**
       * Marked INVISIBLE, like the pod key fields, so these certificate and token values stay out
       * of logs; no getter here exposes this map.
       */
      @JsonProperty("TransportCertificatesAndTokens") @Log(Loggability.INVISIBLE)
      private Map<String,String> certificatesAndTokenMap;

      @JsonProperty("AsperaLoggingLevel") @Log
      private String asperaLoggingLevel;

      @JsonProperty("TalvenoLoggingLevel") @Log
      private String talvenoLoggingLevel;

      /**
       * Returns the stored list itself, not a copy, so a caller's changes to it show up in this
       * result object.
       */
      public List<TransportPod> getPreferredTransportPods() {
         return preferredTransportPods;
     }
   }//-- Results

   /**
    * Results for the TransportPod.
    */
   public static class TransportPod extends UnknownResults {

      @JsonProperty("Pod") @Log
      private String pod;

      @JsonProperty("Transport") @Log
      private String transport;

      @JsonProperty("TransportCertificate") @Log
      private String transportCertificate;

      /** 
       * Annotated with 'Loggability.INVISIBLE' to keep it out of the logs.
       */
      @JsonProperty("TransportCertKeyByHost") @Log(Loggability.INVISIBLE)
      private Map<String,String> certificateKeysByHost; 

      /**
       * Also INVISIBLE, so both certificate key collections of a pod are excluded from logging.
       */
      @JsonProperty("TransportCertificateKeyList") @Log(Loggability.INVISIBLE)
      private List<String> certificateKeyList; 

      @JsonProperty("TransportToken") @Log
      private String transportToken;

      @JsonProperty("TransportDecryption") @Log
      private String transportDecryption;

      @JsonProperty("TransportPath") @Log
      private String transportPath;

      @JsonProperty("TransportDiagnosticPath") @Log
      private String transportDiagnosticPath;

      /**
       * Boxed Integer, so a reply without "TransportPort" leaves it null rather than 0.
       */
      @JsonProperty("TransportPort") @Log
      private Integer port;

      @JsonProperty("TransportHosts") @Log
      private List<String> hosts;

      @JsonProperty("WebDavServerName") @Log
      private String webDavServerName;

      @JsonProperty("TransportUser") @Log
      private String user;

      /**
       * Like the pods getter, hands back the list as stored, which is null when the reply had no
       * "TransportHosts".
       */
      public List<String> getHosts() {
         return hosts;
      }
   }//-- TransportPod


  /**
   * Method to call Web service operation: "lookupTransportDiagnostic".
   */
   public static class ITP extends ItunesProducerServiceMethod<AuthenticationArguments, Results> {
      public ITP() {
         // Uses the shared OPERATION_NAME and Results.class, so ITP and EH call the same operation
         // and decode the same result type, differing only in base class.
         super(OPERATION_NAME, new AuthenticationArguments(), Results.class);
      }
   }//-- ITP


 /**
  * Method to call Web service operation: "lookupTransportDiagnostic".
  */
  public static class EH extends EncodingHouseServiceMethod<AuthenticationArguments, Results> {
     /** Create an instance of this method with empty arguments. */
     public EH() {
        // Each instance gets its own AuthenticationArguments, so argument objects are not shared
        // between method instances.
        super(OPERATION_NAME, new AuthenticationArguments(), Results.class);
     }
  }//-- EH

}//-- LookupTransportDiagnostic
