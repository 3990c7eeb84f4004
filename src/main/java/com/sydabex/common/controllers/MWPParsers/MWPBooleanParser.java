/*
 * Supplies MWPParser with a fresh MWPBoolean for each element named "boolean", matched ignoring
 * case.
 */
package com.sydabex.common.controllers.MWPParsers;

public class MWPBooleanParser extends MWPParser<MWPBoolean> {

	@Override
    protected MWPBoolean newEntry() {
        return new MWPBoolean();
    }

    @Override
    protected String getNameOfRoot() {
        return MWPBoolean.ROOT_NODE;
    }
}
