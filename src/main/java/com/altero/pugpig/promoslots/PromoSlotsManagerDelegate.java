package com.altero.pugpig.promoslots;

import java.net.URL;

/**
 * Told when the promos change and when one is pressed.
 */
public interface PromoSlotsManagerDelegate {
    /**
     * Carries no detail of what changed, so the receiver reads the promos again.
     */
    void promoSlotsChanged();

    /**
     * A pressed promo with a web link; returning true lets the link open in the browser.
     */
    boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url);

    /**
     * A pressed promo whose link is a pugpig: command.
     */
    void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url);
}
