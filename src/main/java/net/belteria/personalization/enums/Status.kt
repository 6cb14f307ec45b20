package net.belteria.personalization.enums

/** State of a payment setting or an account; travels as its ordinal (StatusSerializer). */
enum class Status { Undefined, Pending, Active, Inactive, Deactivated }
