/*
 * Two stream quality settings: normal and HD.
 */
package com.talveno.client.kivos;

enum StreamQuality {
    SET_TO_NORMAL,
    SET_TO_HD
}
