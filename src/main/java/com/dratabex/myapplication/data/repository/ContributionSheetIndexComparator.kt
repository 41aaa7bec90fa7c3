/*
 * Orders contribution sheets by ascending sheetIndex through compareValues, so equal indexes
 * compare as zero.
 */
package com.dratabex.myapplication.data.repository

import com.dratabex.myapplication.data.model.ContributionSheet

internal class ContributionSheetIndexComparator : Comparator<ContributionSheet> {
    override fun compare(a: ContributionSheet, b: ContributionSheet): Int = compareValues(a.sheetIndex, b.sheetIndex)
}
