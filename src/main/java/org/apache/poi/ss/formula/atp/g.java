package org.apache.poi.ss.formula.atp;

import org.apache.poi.ss.formula.OperationEvaluationContext;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.EvaluationException;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;
import org.apache.poi.ss.usermodel.DateUtil;

import java.util.Date;

/**
 * Implements a workbook function taking a start date, a day count and optional holidays; the
 * result goes through WorkdayCalculator and is returned as an Excel date number.
 */
final class g implements FreeRefFunction {

    /**
     * The constructor is private, so this shared instance is the only one.
     */
    public final static FreeRefFunction instance = new g(ArgumentsEvaluator.instance);

    private ArgumentsEvaluator evaluator;

    /**
     * Creates the function with a reference to the argument evaluator.
     *
     * @param ae The argument evaluator to use in evaluate
     */
    private g(ArgumentsEvaluator ae) {
        this.evaluator = ae;
    }

    /**
     * Evaluates the <tt>Workday</tt> function
     *
     * @see {@link WorkdayCalculator#calculateWorkdays(double, int, double[])}
     */
    @Override
    public ValueEval evaluate(ValueEval[] evaluatedParams,
                              OperationEvaluationContext ec) {

        // Check for the correct number of parameters
        if (evaluatedParams.length < 2 || evaluatedParams.length > 3) {
            // Only two or three arguments are accepted; any other count returns #VALUE! instead of
            // throwing.
            return ErrorEval.VALUE_INVALID;
        }

        // The calling cell's row and column are passed to every argument conversion below.
        int srcCellRow = ec.getRowIndex();
        int srcCellCol = ec.getColumnIndex();

        // Any EvaluationException from converting an argument or computing the date becomes
        // #VALUE!. The day count is floored, so 2.7 becomes 2 and -2.3 becomes -3.
        try {
            // evaluate the first argument to a double: start-date
            double startDate = evaluator.evaluateDateArg(evaluatedParams[0],
                                                                    srcCellRow, srcCellCol);

            // evaluate the second argument to a int: days
            int days = (int) Math.floor(evaluator.evaluateNumberArg(evaluatedParams[1],
                                                                       srcCellRow, srcCellCol));

            // evaluate the third argument to an array of doubles:
            // holidays, (optional, default null)
            ValueEval holidaysEval = evaluatedParams.length == 3
                    ? evaluatedParams[2]
                    : null;

            // With only two arguments, null is passed as the holidays value.
            double[] holidays = evaluator.evaluateDatesArg(holidaysEval,
                                                                   srcCellRow, srcCellCol);

            // Calculate the workdays
            Date retval = WorkdayCalculator.instance.calculateWorkdays(startDate, days, holidays);

            // Workday returns an Excel date
            return new NumberEval(DateUtil.getExcelDate(retval));

        } catch (EvaluationException e) {
            return ErrorEval.VALUE_INVALID;
        }
    }
}
