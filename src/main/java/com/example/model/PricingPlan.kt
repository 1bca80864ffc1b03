package com.example.model

/** A plan as the plan pickers show it; priceLabel is the monthly price without the currency sign. */
data class PricingPlan(val id: String, val name: String, val priceLabel: String)
