/*
 * Builds the main window: a table of validation reports found on disk, with buttons to submit the
 * selected report, rescan, start a benchmark run and show program information. The constructor
 * makes the table and buttons, builds the button bar from them, then calls refresh(). refresh()
 * empties the shared rows list and starts an asynchronous SubmissionScanner over the working
 * directory. The scanner hands each report to onReport(), which wraps it in a BenchmarkRow and
 * appends it to rows. The table is bound to rows, so entries appear as they arrive. Submitting
 * runs a chain of checks before handing a SubmissionXml to ResultSubmitter.
 */
package EvdeMex.Menus;

import EvdeMex.AppInfo;
import EvdeMex.ResultSubmitter;
import EvdeMex.SubmissionCategories;
import EvdeMex.SubmissionXml;
import EvdeMex.report.ValidationReport;
import EvdeMex.util.DecimalValue;
import EvdeMex.util.SubmissionScanner;

import java.awt.Desktop;
import java.io.File;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

@SuppressWarnings("Convert2MethodRef")
public class ComputationsList implements SubmissionScanner.ReportListener {

    /**
     * The table shows these placeholder texts only while it has no rows; refresh() and its
     * completion callback switch between them.
     */
    private static final Label SEARCHING_LABEL = new Label("Searching for validation files...");
    private static final Label EMPTY_LABEL     = new Label("No validation files found.");
    private static final Label DONE_LABEL      = new Label("Done searching.");

    /**
     * Backing list for the table, filled by onReport() and emptied at the start of each refresh();
     * the table receives it through setItems, so any change shows without further calls.
     */
    private final ObservableList<BenchmarkRow> rows = FXCollections.observableArrayList();

    /**
     * Window holding the list; the constructor sets its scene last, and show() only displays it.
     */
    private final Stage stage;

    private final TableView<BenchmarkRow> table;
    private final Button submitButton;
    private final Button refreshButton;
    private final Button runButton;
    private final Button aboutButton;
    private final HBox buttonBar;
    private final VBox root;

    /**
     * Uses a newly created Stage instead of one supplied by the caller.
     */
    public ComputationsList() {
        this(new Stage());
    }

    @SuppressWarnings("unchecked")
    public ComputationsList(Stage stage) {
        this.stage = stage;

        stage.setTitle(AppInfo.APP_NAME);
        stage.setHeight(400);
        stage.setWidth(750);

        Label label = new Label("Completed Benchmarks:");
        label.setFont(new Font("Arial", 20));
        label.setPadding(new Insets(5));

        // These must come before createButtonBar(), which reads the button fields; built in the
        // other order, the bar would be handed null buttons.
        table = createTable();
        submitButton = createSubmitButton();
        refreshButton = createRefreshButton();
        runButton = createRunButton();
        aboutButton = createAboutButton();

        buttonBar = createButtonBar();

        root = new VBox();
        root.setPadding(new Insets(5,10,0,10));
        root.getChildren().addAll( label, table, buttonBar );

        // Gives the table all the vertical space the label and button bar leave, so enlarging the
        // window grows only the table.
        VBox.setVgrow(table, Priority.ALWAYS);

        // The first scan starts before the scene is attached; only the table and rows need to
        // exist by then.
        refresh();

        stage.setScene(new Scene(root));
    }
    public void show(){
        stage.show();
    }

    /**
     * Rebuilds the list from scratch: clears the rows, rescans "./" through SubmissionScanner, and each file found
     * arrives through onReport(...) below. Also called by the Refresh button and after the benchmark
     * editor finishes.
     */
    final void refresh(){

        table.setPlaceholder(SEARCHING_LABEL);

        rows.clear();

        // Passing this as the listener routes every report the scanner finds to onReport().
        SubmissionScanner finder = new SubmissionScanner(this, true);

        finder.scanAsync("./", new SubmissionScanner.CompletionCallback() {
            public void onComplete(){
                // With zero rows the placeholder stays visible, so it must say nothing was found;
                // otherwise DONE_LABEL is set but is hidden behind the rows until they are
                // cleared.
                table.setPlaceholder(rows.size() == 0 ? EMPTY_LABEL : DONE_LABEL);
            }
        });
    }

    /**
     * Builds the table bound to rows, with six columns whose values come from BenchmarkRow
     * getters.
     */
    private TableView<BenchmarkRow> createTable(){
        TableView<BenchmarkRow> table = new TableView<BenchmarkRow>();
        table.setPlaceholder(SEARCHING_LABEL);

        // Double-clicking a row opens its validation file.
        table.setRowFactory(tv -> {
            TableRow<BenchmarkRow> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Clicks on the empty filler rows below the data have no item, so they are
                // ignored.
                if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
                    BenchmarkRow rowData = row.getItem();
                    System.out.println(rowData.getFilepath());
                    try{
                        // Opens the file with the desktop's default application for its type; any
                        // failure, such as a missing file, is only printed as a stack trace and
                        // the user sees no message.
                        Desktop.getDesktop().open(new File(rowData.getFilepath()));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            return row;
        });

        TableColumn fileColumn = new TableColumn("File");
        TableColumn constColumn = new TableColumn("Constant");
        TableColumn digitColumn = new TableColumn("Digits");
        TableColumn secondColumn = new TableColumn("Time (secs)");
        TableColumn catColumn = new TableColumn("Category");
        TableColumn statusColumn = new TableColumn("Status");

        fileColumn.setPrefWidth(190);
        digitColumn.setPrefWidth(100);
        statusColumn.setPrefWidth(168);

        digitColumn.setStyle( "-fx-alignment: CENTER-RIGHT;");
        secondColumn.setStyle( "-fx-alignment: CENTER-RIGHT;");

        // Each property name maps to a BenchmarkRow getter by JavaBean naming, e.g. "filepath"
        // calls getFilepath(); renaming a getter without updating its string leaves that column
        // blank.
        fileColumn.setCellValueFactory(
                new PropertyValueFactory<BenchmarkRow, String>("filepath"));
        constColumn.setCellValueFactory(
                new PropertyValueFactory<BenchmarkRow, String>("constant"));
        digitColumn.setCellValueFactory(
                new PropertyValueFactory<BenchmarkRow, DecimalValue>("digits"));
        secondColumn.setCellValueFactory(
                new PropertyValueFactory<BenchmarkRow, Double>("seconds"));
        catColumn.setCellValueFactory(
                new PropertyValueFactory<BenchmarkRow, String>("category"));
        statusColumn.setCellValueFactory(
                new PropertyValueFactory<BenchmarkRow, String>("status"));

        table.getColumns().addAll(fileColumn, constColumn, digitColumn, secondColumn, catColumn, statusColumn);
        // Columns keep their own widths instead of being stretched to fill the table, so the
        // preferred widths above hold and a horizontal scrollbar appears when the columns are
        // wider than the table.
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        table.setItems(rows);
        return table;
    }

    private Button createSubmitButton(){
        Button button = new Button();
        button.setText("Submit to HWBOT!");
        button.setStyle("-fx-font-weight: bold");
        button.setPadding(new Insets(10));

        // Checks run in order and stop at the first failure, each with its own message: selection,
        // file validity, spot check, sanity checks, category lookup, and finally
        // parsing into SubmissionXml.
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {

                BenchmarkRow row = table.getSelectionModel().getSelectedItem();
                if (row == null){
                    Dialogs.showMessage("Please select something.");
                    return;
                }

                // The handler reads the report directly from the row's private field, which the
                // enclosing class may access.
                ValidationReport file = row.file;

                if ( ! file.isChecksumValid()){
                    Dialogs.showMessage("This validation file is not valid.");
                    return;
                }
                // Submission is refused unless getGoodThrough() is at least the digit count.
                if (file.getGoodThrough() < file.getDecimalDigitCount()){
                    Dialogs.showMessage("Cannot submit a score with a failed or insufficient spot check.");
                    return;
                }
                // Both the timer check and the frequency check must pass; failing either one
                // blocks submission.
                if ( ! file.isTimerCheckPassed() || ! file.isFrequencyCheckPassed()){
                    Dialogs.showMessage("Cannot submit a score with failed sanity checks.");
                    return;
                }
                // A null category for the constant and digit count means this constant and size
                // cannot be submitted.
                if (SubmissionCategories.getCategory(file.getConstant(), file.getDecimalDigitCount()) == null){
                    Dialogs.showMessage("There is no HWBOT category for this.");
                    return;
                }

                SubmissionXml result;
                // Any exception while building SubmissionXml is reported as a corrupted file rather than
                // passed on.
                try{
                    result = new SubmissionXml(file);
                }catch (Exception ex){
                    Dialogs.showMessage("Unable to parse validation file. File may be corrupted.");
                    return;
                }

                // Reached only when every check above has passed and parsing has succeeded.
                ResultSubmitter.submit(result);
            }
        });

        return button;
    }

    private Button createRefreshButton(){
        // Each press rescans, discarding the current rows before the new scan fills them again.
        Button button = new Button();
        button.setText("Refresh");
        button.setPadding(new Insets(10));

        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                refresh();
            }
        });

        return button;
    }

    private Button createAboutButton(){
        Button button = new Button();
        button.setText("About");
        button.setPadding(new Insets(10));

        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                Dialogs.showAbout();
            }
        });

        return button;
    }

    private Button createRunButton(){
        Button button = new Button();
        button.setText("Run a Benchmark");
        button.setPadding(new Insets(10));

        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                // A null version means no supported benchmark program was found, so no editor is
                // opened.
                if (AppInfo.getVersion() == null){
                    Dialogs.showMessage("Unable to find a supported version of y-cruncher.");
                    return;
                }

                // When the editor reports it has finished, the list rescans so that a newly
                // written validation file appears.
                BenchmarkEditor editor = new BenchmarkEditor(new BenchmarkEditor.FinishListener() {
                    @Override
                    public void onFinished() {
                        refresh();
                    }
                });

                editor.show();
            }
        });

        return button;
    }

    /**
     * Lays the four buttons out left to right in that order, each with a 5-pixel margin on every
     * side.
     */
    private HBox createButtonBar(){
        HBox box = new HBox();

        box.getChildren().addAll( submitButton, refreshButton, runButton, aboutButton );

        HBox.setMargin(submitButton, new Insets(5));
        HBox.setMargin(refreshButton, new Insets(5));
        HBox.setMargin(runButton, new Insets(5));
        HBox.setMargin(aboutButton, new Insets(5));

        return box;
    }

    /**
     * Callback from SubmissionScanner for each validation file found; every file becomes one row, with no
     * de-duplication, so duplicates can only be avoided by clearing the rows before each scan.
     */
    @Override
    public void onReport(ValidationReport file){
        rows.add(new BenchmarkRow(file));
    }
    /**
     * Read-only view of one ValidationReport as a table row; each getter forwards to the report on
     * every call, so the row stores no values of its own.
     */
    public static class BenchmarkRow {
        private ValidationReport file;
        public BenchmarkRow(ValidationReport file){
            this.file = file;
        }

        public String getFilepath(){
            return file.getPath();
        }
        public String getConstant(){
            return file.getConstant();
        }
        public DecimalValue getDigits(){
            return file.getDecimalDigitsValue();
        }
        /**
         * Returns a primitive double, which the seconds column's PropertyValueFactory receives
         * boxed as a Double.
         */
        public double getSeconds(){
            return file.getComputationTime();
        }
        public String getCategory(){
            return file.getCategory();
        }
        public String getStatus(){
            return file.getStatus();
        }

    }


}
