/*
 * Two video quality settings, normal and HD.
 */
package com.talveno.client.kivos;

enum ResolutionMode {
    SET_TO_NORMAL, 
    SET_TO_HD;
}
