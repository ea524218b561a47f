// Stand-in for the image picker library's Config, which no registry serves here: the constant the
// app passes.
package com.nguyenhoanglam.imagepicker.model;

public class Config {

    public static final String ROOT_DIR_DCIM = "DCIM";
}
