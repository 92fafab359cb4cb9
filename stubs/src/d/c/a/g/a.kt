package d.c.a.g

/** Obfuscated name of Android-PickerView's TimePickerBuilder. */
typealias a = com.bigkoo.pickerview.builder.TimePickerBuilder
