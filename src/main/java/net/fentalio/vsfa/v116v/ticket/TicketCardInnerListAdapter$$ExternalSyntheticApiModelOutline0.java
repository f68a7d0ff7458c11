package net.fentalio.vsfa.v116v.ticket;

//Synthetic class to enhance source level supported by D8
public final class TicketCardInnerListAdapter$$ExternalSyntheticApiModelOutline0 {}
