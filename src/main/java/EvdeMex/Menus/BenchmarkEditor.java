/*
 * Opens a small fixed-size window where the user picks one of the ranked sizes, then starts the
 * external benchmark program on it. The constructor fills the choice box from
 * SubmissionCategories, selects the first size, and wires Run to run() with the chosen name. run()
 * starts the process, disables Run, and hands the wait to a background thread. When the wait
 * returns, the JavaFX thread closes the window and calls the listener.
 */
package EvdeMex.Menus;

import EvdeMex.AppInfo;
import EvdeMex.SubmissionCategories;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Starts the benchmark program in the working folder for one of the ranked sizes, and tells the
 * listener once it has ended.
 */
public class BenchmarkEditor {

    /**
     * Called on the JavaFX thread after the benchmark process's wait returns.
     */
    public interface FinishListener {
        void onFinished();
    }

    private final FinishListener listener;
    private final Stage stage;
    private final ChoiceBox<String> sizeBox;
    private final Button runButton;

    public BenchmarkEditor(FinishListener listener){
        this.listener = listener;

        stage = new Stage();
        stage.setTitle("Run a Benchmark");
        stage.setResizable(false);

        sizeBox = new ChoiceBox<String>();
        sizeBox.getItems().addAll(SubmissionCategories.SIZE_NAMES);
        sizeBox.getSelectionModel().selectFirst();

        runButton = new Button("Run");
        runButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                // The size name, such as 25m, is passed to the program unchanged as its last
                // argument.
                run(sizeBox.getValue());
            }
        });

        HBox box = new HBox(10);
        box.setPadding(new Insets(20));
        box.setAlignment(Pos.CENTER);
        box.getChildren().addAll(new Label(SubmissionCategories.CONSTANT + " digits:"), sizeBox, runButton);
        stage.setScene(new Scene(box));
    }

    public void show(){
        stage.show();
    }

    /**
     * The program's output goes to this program's own; a background thread waits for it to end.
     */
    private void run(String size){
        // The prefix is trimmed and resolved against the working folder, so the program is the
        // copy in that folder.
        String program = new File(AppInfo.YCRUNCHER_PREFIX.trim()).getAbsolutePath();
        final Process process;
        try{
            process = new ProcessBuilder(program, "bench", size).inheritIO().start();
        }catch (IOException ex){
            // A failed start returns before Run is disabled, so the user can try again.
            Dialogs.showException(ex);
            return;
        }
        // Disabled only after a successful start, so one window cannot launch a second run; the
        // window closes afterwards rather than enabling it again.
        runButton.setDisable(true);

        new Thread(){
            @Override
            public void run(){
                try{
                    process.waitFor();
                }catch (InterruptedException ex){
                    ex.printStackTrace();
                }
                // The window and listener are touched through runLater because this runs on the
                // waiting thread. An interrupted wait also reaches here, so the listener can then
                // fire before the process has exited.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        stage.close();
                        listener.onFinished();
                    }
                });
            }
        }.start();
    }
}
