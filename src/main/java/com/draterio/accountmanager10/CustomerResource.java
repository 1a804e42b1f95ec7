package com.draterio.accountmanager10;

import com.draterio.apputils.CloudResource;

/**
 * Customer entity on the cloud. Used during login transaction. A pre-configured instance of this class should be sent to the cloud to receive a
 * response containing the customer resource that matches client criteria.
 * 
 */
final class CustomerResource extends CloudResource {
    String shortName;
    String certificate;
    String identityProvider;
}
