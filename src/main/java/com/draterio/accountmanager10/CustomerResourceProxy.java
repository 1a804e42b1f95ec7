package com.draterio.accountmanager10;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

/**
 * First server-side operation in the authentication use case is a request to fetch the cloud certificate used for encrypting the user's password in
 * an extra-secure fashion.
 * 
 */
final class CustomerResourceProxy extends ResourceProxy<CustomerResource> {

    CustomerResourceProxy(Context context) {
        super(context, new CustomerResource());
    }
}
