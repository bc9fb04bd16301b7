// Ein sanfter Atem-Rhythmus: ein paar "Lichtzellen" verschiedener Größe, die still
// glimmen, langsam hochwandern, groß und unscharf werden — und wieder weich verlöschen.
private class Puff(val birth: Float, val driftBack: Float, val rise: Float, val r0: Float, val r1: Float)
