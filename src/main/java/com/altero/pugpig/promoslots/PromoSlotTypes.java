package com.altero.pugpig.promoslots;

/**
 * What a promo offers, from its "promo_type": a subscription, a free issue, or anything else.
 */
public enum PromoSlotTypes {
    /**
     * Any promo_type other than the two below.
     */
    Generic,
    Subscription,
    FreeIssue
}
