package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.JdbcDriver;

/**
 * A {@link JdbcDriver} for Cognos.
 */
public class CognosDriver extends JdbcDriver {

    /** Namespace -- The name of the namespace in Cognos */
    public static final String PROP_NAMESPACE = "Namespace";

    /** CAM existing passport **/
    public static final String CAM_PASSPORT = "cam_passport";

    /** TSP discriminating parameters **/
    public static final String TSP = "norrirex_tsp";
    /**
     * Names of the individual TSP discriminating parameters, kept in lower case.
     */
    public static final String TSP_UID = "uid";
    public static final String TSP_IP = "ip";

}
