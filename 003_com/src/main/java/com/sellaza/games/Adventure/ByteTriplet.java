/*
 * Plain holder for three byte fields, with no behaviour of its own.
 */
package com.sellaza.games.Adventure;

final class ByteTriplet {
    byte first;
    byte second;
    byte third;
}
