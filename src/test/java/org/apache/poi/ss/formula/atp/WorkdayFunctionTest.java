/*
 * Checks working-day arithmetic evaluated through g.instance. Dates go in and come out as
 * spreadsheet serial numbers made by DateUtil, and results are compared as doubles with zero
 * tolerance. The workday helper passes its arguments together with one shared context built from
 * nulls and zeros.
 */
package org.apache.poi.ss.formula.atp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.time.LocalDate;

import org.apache.poi.ss.formula.OperationEvaluationContext;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.usermodel.DateUtil;
import org.junit.Test;

public class WorkdayFunctionTest {

    private static final OperationEvaluationContext CELL =
            new OperationEvaluationContext(null, null, 0, 0, 0, null);

    private static NumberEval date(int year, int month, int day) {
        return new NumberEval(DateUtil.getExcelDate(LocalDate.of(year, month, day)));
    }

    private static ValueEval workday(ValueEval... args) {
        return g.instance.evaluate(args, CELL);
    }

    @Test
    public void workdayCountsWorkingDaysSkippingWeekendsAndHolidays() {
        // Friday 1 March 2024 plus one working day crosses the weekend to Monday.
        assertEquals(date(2024, 3, 4).getNumberValue(),
                ((NumberEval) workday(date(2024, 3, 1), new NumberEval(1))).getNumberValue(), 0);
        // With Monday a holiday it is Tuesday; the day count 3.7 is floored to 3.
        assertEquals(date(2024, 3, 7).getNumberValue(),
                ((NumberEval) workday(date(2024, 3, 1), new NumberEval(3.7), date(2024, 3, 4)))
                        .getNumberValue(), 0);
    }

    @Test
    public void wrongArgumentsGiveValueError() {
        // One argument, a fourth argument, or a text day count each give VALUE_INVALID. With the
        // cases above, this means two or three arguments are accepted.
        assertSame(ErrorEval.VALUE_INVALID, workday(date(2024, 3, 1)));
        assertSame(ErrorEval.VALUE_INVALID,
                workday(date(2024, 3, 1), new NumberEval(1), date(2024, 3, 4), new NumberEval(0)));
        assertSame(ErrorEval.VALUE_INVALID, workday(date(2024, 3, 1), new StringEval("x")));
    }
}
