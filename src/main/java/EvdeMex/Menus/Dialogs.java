/*
 * Static helpers that pop up small windows: a message with one closing button, a stack-trace
 * report, a success notice whose button opens a web address, and an about text. Each call builds a
 * new Stage, with the text and button centred in a VBox, sizes the window to its content and shows
 * it without waiting. Callers carry on at once, and each button's handler closes its own stage.
 */
package EvdeMex.Menus;

import EvdeMex.AppInfo;

import java.awt.Desktop;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class Dialogs {
    /**
     * The one-argument form always uses the title "Error" and an "Ok" button, so it suits failures
     * rather than neutral notices.
     */
    public static void showMessage(String message){
        showMessage("Error", message, "Ok");
    }

    public static void showException(Exception exception){
        // Captures the full stack trace as text by printing it into a StringWriter, then shows it
        // through the plain error window.
        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        String msg = "Oops... And internal error has occurred...\n\n" + sw.toString();
        showMessage(msg);
    }

    public static void showMessage(String title, String message, String response){

        final Stage stage = new Stage();
        stage.setTitle(title);
        stage.initModality(Modality.WINDOW_MODAL);
        // The size is fixed, and sizeToScene below fits the window to the text, so long messages
        // such as stack traces give a tall window.
        stage.setResizable(false);

        Text m = new Text(message);
        Button b = new Button(response);

        m.setFont(new Font("Arial", 15));

        b.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                // Closes only this call's own stage, which the handler captures.
                stage.close();
            }
        });

        VBox v = new VBox();

        VBox.setMargin(m, new Insets(5,0,10,0));

        v.setPadding(new Insets(20));
        v.getChildren().addAll(m,b);

        v.setAlignment(Pos.CENTER);
        stage.setScene( new Scene(v) );
        stage.sizeToScene();
        stage.show();
    }

    /**
     * Works like showMessage, but its button opens uri in the default browser before closing.
     */
    public static void showSuccess(String message, final URI uri){

        final Stage stage = new Stage();
        stage.setTitle("Success!");
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setResizable(false);

        Text m = new Text(message);
        Button b = new Button("Go to HWBOT to finish your submission!");

        m.setFont(new Font("Arial", 15));

        b.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {

                try{
                    // An IOException from starting the browser is shown in an exception window;
                    // the success window still closes right after.
                    Desktop.getDesktop().browse(uri);
                }catch (IOException ex){
                    showException(ex);
                }

                stage.close();
            }
        });

        VBox v = new VBox();

        VBox.setMargin(m, new Insets(5,0,10,0));

        v.setPadding(new Insets(20));
        v.getChildren().addAll(m,b);

        v.setAlignment(Pos.CENTER);
        stage.setScene( new Scene(v) );
        stage.sizeToScene();
        stage.show();
    }

    public static void showAbout(){
        // Builds the text by concatenation, with blank lines separating the name and notice, the
        // version lines, and the description.
        String message = "";
        message += AppInfo.APP_NAME + "\n";
        message += "Copyright 2016-2017 Jane Doe      ( jane.doe@mail.example )\n\n";
        message += AppInfo.VALIDATION_VERSIONS + "\n";
        message += AppInfo.BENCHMARK_INTEGRATION + "\n";
        message +=  "\n";
        message += "This is a small stand-alone app for submitting y-cruncher benchmarks to HWBOT.\n";
        showMessage("About HWBOT Submitter", message, "Ok");
    }
}
