/*
 * A plain ArrayList of Slot, filled by Cryptoki.getActiveSlots.
 */
package com.garneno.jcryptoki;

import java.util.ArrayList;

public class SlotList extends ArrayList<Slot>
{
}
