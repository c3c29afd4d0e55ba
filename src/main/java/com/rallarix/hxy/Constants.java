/*
 * Supplies the server base address from system property hxy.url_host, else a default.
 */
package com.rallarix.hxy;

public interface Constants {
    String URL_HOST = System.getProperty("hxy.url_host", "http://www.kindergarten-api.example:863");
}
