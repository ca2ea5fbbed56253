package asn1

/**
 * Marks a decoder class that a Sequence lists for a position the encoding leaves out: the class
 * takes its slot without using up an element.
 */
interface Excluded
