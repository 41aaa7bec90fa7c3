/*
 * Holds 141 shared composable lambdas for the contribution spreadsheet screen. Each one is built
 * once, when the object is first touched, and then reused at every call site instead of being
 * allocated again on each recomposition. Every block ignores its parameters and emits no UI, so
 * running one yields only an empty restart group identified by its key. There are three shapes:
 * plain (Composer, Int) content, RowScope content and ColumnScope content, and each matches the
 * slot a caller hands it to. The fields do not depend on each other, and they need no particular
 * access order.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances for the contribution spreadsheet screen, each registered under its group key.
@Suppress("UNCHECKED_CAST")
internal object ContributionSpreadsheetEmptyContents {
    /**
     * composableLambdaInstance takes three things: the group key, a tracked flag set to false, and
     * the block to wrap. It returns a ComposableLambda, which is then cast down to the plain
     * two-parameter function type. For example, calling lambda_1(composer, 0) starts a restart
     * group keyed -1424305771, runs the empty block, ends the group and adds nothing to the
     * layout.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-1424305771, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * All fields are vals set in declaration order during object initialisation. Reading any one
     * field, lambda_13 included, therefore builds all 141 instances at once. The JVM's class
     * initialisation guarantees this happens a single time, even if several threads reach the
     * object together.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(734518580, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-125513288, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(-1209764111, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(432488339, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(1560797440, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * This is the first field whose block takes a RowScope receiver as its first parameter. A
     * Row-style content slot calls it as invoke(scope, composer, changed). The block discards the
     * scope, so it places nothing inside the row and leaves the row's arrangement and alignment
     * unaffected.
     */
    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1142878419, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1167324542, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-671993197, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The file returns to the two-parameter shape here. The declared type of each field is its
     * contract with callers. Passing lambda_21 where RowScope content is expected would not
     * compile, even though the underlying ComposableLambda object supports both arities.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(1149949422, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(847317949, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(-1176366531, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * The cast cannot fail at runtime because ComposableLambda implements Function2 and Function3
     * alike. The generic arguments are erased, so the only cost is the unchecked warning, which
     * the object-level Suppress silences for all 141 casts.
     */
    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2068548089, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1459643328, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1468308058, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Every caller that uses lambda_27 gets the same reference on every pass. When a composable
     * receives it as a parameter, an equality check between two passes always finds the value
     * unchanged, so the parameter never triggers work by itself.
     */
    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(485732406, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(-768080851, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(348798430, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2101127936, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(-878004748, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * The Int parameter carries the caller's change flags. The block never reads it, so passing 0
     * or any other value gives the same empty result. The RowScope argument is likewise never
     * dereferenced inside the block.
     */
    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(843262403, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1891149406, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1473917377, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1799276208, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    /**
     * With tracked set to false, the instance does not record the scopes that invoke it for later
     * invalidation. That is consistent here because each block is fixed when the val is
     * initialised and is never replaced, so there is no later change to propagate.
     */
    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(-572299819, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(-1785328538, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(260228957, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(-1753752226, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * The key is the only thing that tells one of these two-parameter instances apart from another
     * at runtime. The code uses it purely as an opaque group identifier and applies no arithmetic,
     * ordering or lookup to it.
     */
    internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(-912768895, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(-1831994160, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(439281543, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(-1947919416, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * This starts a run of three consecutive RowScope fields, lambda_33 through lambda_35. Each
     * has its own key, so if several are placed in one row, each produces its own separate empty
     * group.
     */
    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-102059853, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_34: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1258806752, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_35: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-237033041, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_36: Function2<Composer, Int, Unit> = composableLambdaInstance(989943348, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * Changing a key literal changes the identity of the group this lambda opens. Because the
     * block remembers nothing, no stored state is lost by such an edit. The value just has to stay
     * an Int literal to fit composableLambdaInstance's signature.
     */
    internal val lambda_37: Function2<Composer, Int, Unit> = composableLambdaInstance(1144014479, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_38: Function2<Composer, Int, Unit> = composableLambdaInstance(-250099372, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1748889210, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1407514003, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_41: Function2<Composer, Int, Unit> = composableLambdaInstance(-180537614, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * Here the RowScope fields alternate with two-parameter fields. Order in the object affects
     * only initialisation order, which has no visible effect because no initialiser reads another
     * field.
     */
    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-867044547, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_43: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(154729164, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(1381705553, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_45: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(695198620, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1716972331, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This two-parameter instance follows the same pattern as the others. If it is invoked outside
     * an active composition, the Composer argument still has to be a real composer, because the
     * wrapping lambda starts and ends a group on it before and after the empty block runs.
     */
    internal val lambda_47: Function2<Composer, Int, Unit> = composableLambdaInstance(-1351018576, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2037525509, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_49: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1015751798, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(211224591, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_51: Function2<Composer, Int, Unit> = composableLambdaInstance(-1001804128, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_52: Function2<Composer, Int, Unit> = composableLambdaInstance(1043753367, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * When a RowScope caller invokes this field, it passes three arguments. The receiver comes
     * first, then the composer and then the change flags, in the order fixed by
     * Function3<RowScope, Composer, Int, Unit>.
     */
    internal val lambda_53: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-475282342, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_54: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(546491369, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(1773467758, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * This is the first field typed for ColumnScope content, used for vertically stacked slots.
     * Like the RowScope fields, its block ignores the receiver, so it contributes no children to
     * the column and no height.
     */
    internal val lambda_56: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(622586994, false, { _: ColumnScope, _: Composer, _: Int -> }) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_57: Function2<Composer, Int, Unit> = composableLambdaInstance(1432998682, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(1108882595, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_59: Function2<Composer, Int, Unit> = composableLambdaInstance(560439039, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_60: Function2<Composer, Int, Unit> = composableLambdaInstance(-1688970762, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * Two RowScope instances, lambda_61 and lambda_62, sit together here and follow the same
     * shared, key-per-instance rule. Swapping their keys would swap the group identity each one
     * produces, though the emitted output would still be empty in both cases.
     */
    internal val lambda_61: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-321298524, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_62: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1288915445, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_63: Function2<Composer, Int, Unit> = composableLambdaInstance(670477840, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1240944643, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_65: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1443808684, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_66: Function2<Composer, Int, Unit> = composableLambdaInstance(-2062246289, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_67: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1914088053, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(-500003122, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * lambda_69 and lambda_70 are the last two ColumnScope fields. With lambda_56 they are the
     * only column-shaped ones, so any column content slot on the screen that draws from this
     * object can be given one of only these three.
     */
    internal val lambda_69: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(1637367301, false, { _: ColumnScope, _: Composer, _: Int -> }) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * Both ColumnScope instances pass false for tracking and wrap a block with the same empty
     * body. They differ only in their keys, 1637367301 and 40933358, which keep the two groups
     * distinct when both are composed side by side.
     */
    internal val lambda_70: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(40933358, false, { _: ColumnScope, _: Composer, _: Int -> }) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_71: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(70463681, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_72: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1680677650, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_73: Function2<Composer, Int, Unit> = composableLambdaInstance(1062240045, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_74: Function2<Composer, Int, Unit> = composableLambdaInstance(2113055420, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_75: Function2<Composer, Int, Unit> = composableLambdaInstance(1100828325, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * The paired RowScope fields here behave identically when invoked. For example,
     * lambda_76(rowScope, composer, 0) opens a group keyed 1632706848 and closes it again, leaving
     * the row's measured size unchanged.
     */
    internal val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1632706848, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1052046479, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_78: Function2<Composer, Int, Unit> = composableLambdaInstance(-1670484084, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(-619668709, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_80: Function2<Composer, Int, Unit> = composableLambdaInstance(-1631895804, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_81: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1989117038, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_82: Function2<Composer, Int, Unit> = composableLambdaInstance(-108240917, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * This is a run of three RowScope fields, lambda_83 through lambda_85. Because they are shared
     * instances, composing the same one at several places in a row is allowed, and each call site
     * opens its own group occurrence in the slot table.
     */
    internal val lambda_83: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1557395719, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_84: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(462225886, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_85: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2072439855, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_86: Function2<Composer, Int, Unit> = composableLambdaInstance(1454002250, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_87: Function2<Composer, Int, Unit> = composableLambdaInstance(-1790149671, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_88: Function2<Composer, Int, Unit> = composableLambdaInstance(1492590530, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * Allocation happens only once for these two RowScope instances, lambda_89 and lambda_90.
     * Later recompositions reuse the same objects, so reading them adds no per-frame garbage.
     */
    internal val lambda_89: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2024469053, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_90: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-660284274, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_91: Function2<Composer, Int, Unit> = composableLambdaInstance(-1278721879, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_92: Function2<Composer, Int, Unit> = composableLambdaInstance(-227906504, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_93: Function2<Composer, Int, Unit> = composableLambdaInstance(-1240133599, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * This is a long stretch of two-parameter fields, lambda_94 through lambda_96. Each field is
     * independent, and it is safe to read any of them first because initialisation has already
     * completed for the whole object by the time any read returns.
     */
    internal val lambda_94: Function2<Composer, Int, Unit> = composableLambdaInstance(144389515, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_95: Function2<Composer, Int, Unit> = composableLambdaInstance(995469940, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_96: Function2<Composer, Int, Unit> = composableLambdaInstance(1397096201, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2143370336, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_98: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(853988091, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_99: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1830765236, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(1845764455, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(-1576506414, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * lambda_102 is the lone RowScope field between two-parameter ones. Its type still requires a
     * RowScope receiver at the call site, even though the block never touches it.
     */
    internal val lambda_102: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-25500360, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_103: Function2<Composer, Int, Unit> = composableLambdaInstance(1855375761, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_104: Function2<Composer, Int, Unit> = composableLambdaInstance(-760502733, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_105: Function2<Composer, Int, Unit> = composableLambdaInstance(1239202088, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_106: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1536742807, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The two-parameter fields from here to lambda_120 are all built the same way: an Int key,
     * tracking off, and an empty block cast to Function2<Composer, Int, Unit>. They stand in for
     * content that draws nothing.
     */
    internal val lambda_107: Function2<Composer, Int, Unit> = composableLambdaInstance(-877348368, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_108: Function2<Composer, Int, Unit> = composableLambdaInstance(-777434353, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_109: Function2<Composer, Int, Unit> = composableLambdaInstance(313641812, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_110: Function2<Composer, Int, Unit> = composableLambdaInstance(-978427597, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_111: Function2<Composer, Int, Unit> = composableLambdaInstance(2024470290, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_112: Function2<Composer, Int, Unit> = composableLambdaInstance(732400881, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_113: Function2<Composer, Int, Unit> = composableLambdaInstance(-559668528, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * The Unit return type means the caller gets nothing back. Any effect these instances have
     * would have to come from the group they open on the composer, and the empty body gives that
     * group no children.
     */
    internal val lambda_114: Function2<Composer, Int, Unit> = composableLambdaInstance(-1851737937, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_115: Function2<Composer, Int, Unit> = composableLambdaInstance(1151159950, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_116: Function2<Composer, Int, Unit> = composableLambdaInstance(-140909459, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_117: Function2<Composer, Int, Unit> = composableLambdaInstance(1941964578, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_118: Function2<Composer, Int, Unit> = composableLambdaInstance(-717553525, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_119: Function2<Composer, Int, Unit> = composableLambdaInstance(-1150707030, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_120: Function2<Composer, Int, Unit> = composableLambdaInstance(-1583860535, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * These two RowScope fields, lambda_121 and lambda_122, behave like every other row-shaped
     * one. The receiver is accepted and unused, and the composer sees exactly one empty group per
     * invocation.
     */
    internal val lambda_121: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-722047597, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_122: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(283783652, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_123: Function2<Composer, Int, Unit> = composableLambdaInstance(127648605, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_124: Function2<Composer, Int, Unit> = composableLambdaInstance(332575417, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_125: Function2<Composer, Int, Unit> = composableLambdaInstance(203796500, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_126: Function2<Composer, Int, Unit> = composableLambdaInstance(2138719509, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_127: Function2<Composer, Int, Unit> = composableLambdaInstance(-221324778, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_128: Function2<Composer, Int, Unit> = composableLambdaInstance(1713598231, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * In this final run of two-parameter fields, each value is created once and stays constant for
     * the life of the process. No code in the object reassigns them, because they are vals.
     */
    internal val lambda_129: Function2<Composer, Int, Unit> = composableLambdaInstance(-646446056, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_130: Function2<Composer, Int, Unit> = composableLambdaInstance(1288476953, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_131: Function2<Composer, Int, Unit> = composableLambdaInstance(-1071567334, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_132: Function2<Composer, Int, Unit> = composableLambdaInstance(863355675, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_133: Function2<Composer, Int, Unit> = composableLambdaInstance(2063784966, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_134: Function2<Composer, Int, Unit> = composableLambdaInstance(-1007720259, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_135: Function2<Composer, Int, Unit> = composableLambdaInstance(-1267547778, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_136: Function2<Composer, Int, Unit> = composableLambdaInstance(-1527375297, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    internal val lambda_137: Function2<Composer, Int, Unit> = composableLambdaInstance(-1787202816, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * lambda_138 and lambda_139 are the last two RowScope instances. Like all the others, they are
     * invoked with the receiver first and produce an empty group under their own key.
     */
    internal val lambda_138: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(772416693, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_139: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(961522564, false, { _: RowScope, _: Composer, _: Int -> }) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_140: Function2<Composer, Int, Unit> = composableLambdaInstance(1233629739, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
    /**
     * This is the last field. Like every member of the object, it is internal, so only code in the
     * same module can reference it. Its key, 402728732, sets it apart from the other 140
     * instances.
     */
    internal val lambda_141: Function2<Composer, Int, Unit> = composableLambdaInstance(402728732, false, { _: Composer, _: Int -> }) as Function2<Composer, Int, Unit>
}
