/*
 * Plain holder with two public fields, one for each value of a country entry.
 */
package com.bridemex.radarbot.alert;

/**
 * An entry of countries.json: the name shown in the country picker and the lowercase code that
 * RadarHelper.loadCountries reads for it.
 */
public class Country {
    public String name;
    public String code;
}
