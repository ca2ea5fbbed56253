package com.beldatec.dni;

import kotlin.jvm.functions.Function0;

/**
 * One Function0 shared by several callbacks; the variant selects the method, and the target must
 * match its cast.
 */
public final class DataGroupsFunction implements Function0 {
    public final int variant;
    public final Object target;

    public DataGroupsFunction(Object obj, int i) {
        this.variant = i;
        this.target = obj;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Variants 0 to 9 need a DataGroups target; the variant-to-method mapping is not
        // sequential, so edit it case by case.
        switch (this.variant) {
            case 0:
                return DataGroups.getValueLambda1((DataGroups) this.target);
            case 1:
                return DataGroups.getValueLambda11((DataGroups) this.target);
            case 2:
                return DataGroups.getValueLambda10((DataGroups) this.target);
            case 3:
                return DataGroups.getValueLambda6((DataGroups) this.target);
            case 4:
                return DataGroups.getValueLambda3((DataGroups) this.target);
            case 5:
                return DataGroups.getValueLambda7((DataGroups) this.target);
            case 6:
                return DataGroups.getValueLambda4((DataGroups) this.target);
            case 7:
                return DataGroups.getValueLambda12((DataGroups) this.target);
            case 8:
                return DataGroups.getValueLambda9((DataGroups) this.target);
            case 9:
                return DataGroups.getValueLambda8((DataGroups) this.target);
            // Any other variant casts the target to ToolBox.Resolver, so a mismatched target
            // throws ClassCastException.
            default:
                return ToolBox.resolveLambda((ToolBox.Resolver) this.target);
        }
    }
}
