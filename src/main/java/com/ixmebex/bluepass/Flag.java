package com.ixmebex.bluepass;

import android.content.Context;

import java.util.Locale;

// flags are the country code picker's drawables, named flag_ and the country's English name
public class Flag {
    private final Context context;

    public Flag(Context context) {
        this.context = context;
    }

    public int getFlagByCountryCode(String code) {
        String country = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
        return context.getResources().getIdentifier("flag_" + country.toLowerCase(Locale.ROOT).replace(' ', '_'),
                "drawable", context.getPackageName());
    }
}
