/*
 * Stand-in for the online spreadsheet service and its sign-in (host side; the real service and
 * its account sign-in cannot be had here). signIn gives the service for the device's public
 * Downloads folder; the service lists the worksheets of the .xls files there (read with POI) as
 * worksheet entries (WorksheetEntry, titled "file / sheet") and reads a worksheet's participant
 * names from its first column.
 */
package host;

import android.content.Context;
import android.os.Environment;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.spreadsheet.WorksheetEntry;

public class SpreadsheetService {

    private final File folder;
    private final List<WorksheetEntry> worksheets = new ArrayList<>();
    private final List<File> files = new ArrayList<>();
    private final List<Integer> sheets = new ArrayList<>();

    private SpreadsheetService(File folder) {
        this.folder = folder;
    }

    /**
     * Signs in: the account's spreadsheets are the .xls files in the public Downloads folder.
     */
    public static SpreadsheetService signIn(Context context) {
        return new SpreadsheetService(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    /**
     * The worksheets of every .xls file in the folder, files by name, sheets in workbook order.
     */
    public List<WorksheetEntry> getWorksheets() throws IOException {
        worksheets.clear();
        files.clear();
        sheets.clear();
        File[] found = folder.listFiles();
        if (found == null) {
            return worksheets;
        }
        Arrays.sort(found);
        for (File file : found) {
            if (!file.isFile() || !file.getName().toLowerCase().endsWith(".xls")) {
                continue;
            }
            Workbook workbook = open(file);
            try {
                for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                    WorksheetEntry worksheet = new WorksheetEntry();
                    worksheet.setTitle(new PlainTextConstruct(file.getName() + " / " + workbook.getSheetName(i)));
                    worksheets.add(worksheet);
                    files.add(file);
                    sheets.add(i);
                }
            } finally {
                workbook.close();
            }
        }
        return worksheets;
    }

    /**
     * The non-empty cells of the worksheet's first column, top to bottom.
     */
    public List<String> getNames(WorksheetEntry worksheet) throws IOException {
        int index = worksheets.indexOf(worksheet);
        if (index < 0) {
            throw new IOException("Unknown worksheet " + worksheet.getTitle().getPlainText());
        }
        List<String> names = new ArrayList<>();
        Workbook workbook = open(files.get(index));
        try {
            Sheet sheet = workbook.getSheetAt(sheets.get(index));
            DataFormatter formatter = new DataFormatter();
            for (Row row : sheet) {
                Cell cell = row.getCell(0);
                String name = cell == null ? "" : formatter.formatCellValue(cell).trim();
                if (name.length() > 0) {
                    names.add(name);
                }
            }
        } finally {
            workbook.close();
        }
        return names;
    }

    private static Workbook open(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return new HSSFWorkbook(in);
        } finally {
            in.close();
        }
    }
}
