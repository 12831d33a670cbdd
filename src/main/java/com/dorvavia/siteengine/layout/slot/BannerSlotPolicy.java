/*
 * Slot policy that satisfies BannerSlot through SlotPolicy's inherited getWidth.
 */
package com.dorvavia.siteengine.layout.slot;

public class BannerSlotPolicy extends SlotPolicy implements BannerSlot
{
}
