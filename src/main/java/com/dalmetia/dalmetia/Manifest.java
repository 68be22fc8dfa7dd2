package com.dalmetia.dalmetia;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * This follows the GCM naming pattern: the app package plus ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE = "com.dalmetia.dalmetia.permission.C2D_MESSAGE";
    }
}
