/*
 * Output of GetRegistrations: the token's registrations grouped by website, each with its user
 * IDs.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GetRegistrationsOut {

    @Expose
    public List<RegistrationType> Registrations;

    /**
     * The users registered with one website.
     */
    public static class RegistrationType {
        @Expose
        public String Origin;
        /**
         * Starts empty, so user IDs can be added without a null check.
         */
        @Expose
        public List<String> Users = new ArrayList<String>();
    }
}
