/**
 * The README example.
 */
module com.pellevia.example {
	requires com.pellevia.lib;
}
