// Stand-in for the platform's general settings: only the kinds of processes that may be put in cgroups.
package com.daltetra.dip.dao;

public class GeneralSettingsDAO {
    public enum CGrouppableProcessType {
        LAMBDA_DEV_SERVER
    }
}
