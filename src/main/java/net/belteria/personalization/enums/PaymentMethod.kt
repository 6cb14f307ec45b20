package net.belteria.personalization.enums

/** How a customer pays; travels as its ordinal (PaymentMethodSerializer). */
enum class PaymentMethod { Unspecified, DirectDebit, CreditCard, PayPal }
