// Stand-in for the app's obfuscated Amplitude Identify wrapper: b sets, a with a String or a boxed number sets once, a with a plain number adds, a alone unsets.
package com.a.a;

import com.amplitude.api.Identify;

public class h {
    final Identify identify = new Identify();

    public h b(String property, String value) { identify.set(property, value); return this; }
    public h b(String property, int value) { identify.set(property, value); return this; }
    public h b(String property, float value) { identify.set(property, value); return this; }

    public h a(String property, String value) { identify.setOnce(property, value); return this; }
    public h a(String property, Integer value) { identify.setOnce(property, value.intValue()); return this; }
    public h a(String property, Float value) { identify.setOnce(property, value.floatValue()); return this; }

    public h a(String property, int amount) { identify.add(property, amount); return this; }
    public h a(String property, float amount) { identify.add(property, amount); return this; }

    public h a(String property) { identify.unset(property); return this; }
}
