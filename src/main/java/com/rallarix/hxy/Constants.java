package com.rallarix.hxy;

public interface Constants {
    String URL_HOST = "http://www.kindergarten-api.example:863";
}
