/*
 * Groups several device programs into one editable tab: one program holds the shared schedule
 * settings, and a list of operations holds each member's start time, duration and quantity. The
 * group constructor reads the programs in, converts each quantity with the factor and drops
 * invalid operations. Callers then edit through the delegating setters, check the result with
 * isProgramValid and expand it with toWritingPrograms into a fixed-size array of programs for
 * writing. Both the list and the shared program are live state that the later steps read back.
 */
package uk.co.gardaza.btlescan.adapters;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import uk.co.gardaza.btlescan.Entities.NiskoDeviceBLEProtocol;
import uk.co.gardaza.btlescan.Entities.NiskoDeviceProgram;
import uk.co.gardaza.btlescan.Entities.OperationData;
import uk.co.gardaza.btlescan.R;

public class ProgramOperationsAdapter {

    /**
     * The first program of the group is the template for shared settings such as dates, working
     * days, repeat interval, raw bytes and solenoid. Nearly all getters and setters delegate to
     * it, so edits change that same object.
     */
    private NiskoDeviceProgram niskoDeviceProgram;
    /**
     * Only the group constructor derives this flag; it defaults to false otherwise.
     */
    private boolean isActive;
    private boolean isEmpty;
    private boolean  isEnable;
    /**
     * One entry per operation slot; toWritingPrograms turns entry i into write slot i.
     */
    private List<OperationData> operationDatas = new ArrayList<>();
    /**
     * The single-program constructor fixes this at 10.
     */
    private final double factor;

    private long id =0;

    /**
     * Holds an empty program for proNum plus one blank operation. clearEmptyOperations is not
     * called here, so the blank entry is kept.
     */
    public ProgramOperationsAdapter(int proNum) {
        factor = 10;
        this.niskoDeviceProgram = NiskoDeviceProgram.getEmptyProgram( proNum);
        operationDatas.add( new OperationData());
    }

    /**
     * The list must be non-empty because get(0) throws otherwise; convertProgramsToAdapters
     * ensures this by padding each group with an empty program.
     */
    public ProgramOperationsAdapter(List<NiskoDeviceProgram> niskoDevicePrograms, double factor) {
        this.factor = factor;

        niskoDeviceProgram = niskoDevicePrograms.get(0);
        // This changes the number on the caller's own program object, reducing it to its base
        // slot.
        setMainProgram();

        operationDatas.clear();
        // empty only if every program in the group is empty
        this.isEmpty = true;
        for (NiskoDeviceProgram program : niskoDevicePrograms) {
            // The flags start false, so OR makes the tab active or enabled if any member is.
            // Example: with three programs and only the second active, isActive ends true, while
            // isEmpty stays true only if all three are empty.
            this.isActive = this.isActive || program.isActive();
            this.isEnable = this.isEnable || program.isEnable();
            this.isEmpty = this.isEmpty && program.isEmpty();
            // Operations follow the group's order, and each quantity is converted with factor for
            // display.
            operationDatas.add( new OperationData(program.getStartTime() , program.getmDuration() ,
                    NiskoDeviceBLEProtocol.factorEquation(program.getmQuantity() , factor)));
        }
        // Invalid operations are removed without padding, so the list may end shorter than the
        // group.
        clearEmptyOperations(false);
        Log.e(this.getClass().getSimpleName() , "adapter constructor : " + this.toString());
    }


    /**
     * Empties the operations and swaps in an empty program with the same number; the solenoid and
     * all schedule settings are lost, and the three flags are left unchanged.
     */
    public void clear(){
        operationDatas.clear();
        niskoDeviceProgram = NiskoDeviceProgram.getEmptyProgram( niskoDeviceProgram.getProgramNumber());

    }

    public void setSolonoid( long id){
        niskoDeviceProgram.setSolonoidId(id);
    }

    public long getSolonoid(){
        return niskoDeviceProgram.getSolonoidId();
    }
    /////////////// general methods /////////////////////////////////////////

    public static List<ProgramOperationsAdapter> convertProgramsToAdapters( List<NiskoDeviceProgram> niskoDevicePrograms,
                                                                            double factor){

        // Builds exactly MAX_PROGRAM_TABS adapters, one per tab index, each from the programs that
        // isInMainCycleProgram assigns to that index.
        List<ProgramOperationsAdapter> programOperationsAdapters = new ArrayList<>();

        for (int i = 0; i < NiskoDeviceBLEProtocol.MAX_PROGRAM_TABS; i++) {

            ProgramOperationsAdapter adapter = new ProgramOperationsAdapter(getProgramsByIndexTAB(niskoDevicePrograms, i), factor);
            programOperationsAdapters.add(adapter);
        }

        return programOperationsAdapters;
    }

    private static List<NiskoDeviceProgram> getProgramsByIndexTAB(List<NiskoDeviceProgram> niskoDevicePrograms, int index){

        List<NiskoDeviceProgram> niskoDeviceProgramList = new ArrayList<>();

        for (NiskoDeviceProgram program : niskoDevicePrograms) {

            boolean inList = NiskoDeviceBLEProtocol.isInMainCycleProgram(program.getProgramNumber(), index);
            if (inList) {
                niskoDeviceProgramList.add(program);
            }
        }

        // With no match, an empty program numbered by the tab index is added, so the constructor's
        // get(0) cannot fail.
        if (niskoDeviceProgramList.size() == 0 ){
            niskoDeviceProgramList.add(NiskoDeviceProgram.getEmptyProgram(index));
            Log.e("cant" ,"be");
        }

        return niskoDeviceProgramList;
    }

    public double getFactor() {
        return factor;
    }

    public void setWorkingDays(boolean[] workingDays) {
        niskoDeviceProgram.setWorkingDays(workingDays);
    }

    /////////////////////////////////  getters and setters ///////////////////////////
    public int getmQuantity() {
        return niskoDeviceProgram.getmQuantity();
    }

    public void setmQuantity(int mQuantity) {
        niskoDeviceProgram.setmQuantity(mQuantity);
    }



    public int getmDuration() {
        return niskoDeviceProgram.getmDuration();
    }

    public void setmDuration(int mDuration) {
        niskoDeviceProgram.setmDuration( mDuration);
    }

    public int getmRepeateEveryXdays() {
        return niskoDeviceProgram.getmRepeateEveryXdays();
    }

    public void setmRepeateEveryXdays(int mRepeateEveryXdays) {
        niskoDeviceProgram.setmRepeateEveryXdays( mRepeateEveryXdays);
    }

    public String getStartTime() {
        return niskoDeviceProgram.getStartTime();
    }

    public void setStartTime(String startTime) {

        niskoDeviceProgram.setStartTime( startTime);
    }

    public int getOpcode() {
        return niskoDeviceProgram.getOpcode();
    }

    public void setOpcode(int opcode) {
        niskoDeviceProgram.setOpcode( opcode);
    }

    public int getProgramNumber() {
        return niskoDeviceProgram.getProgramNumber();
    }

    public void setProgramNumber(int programNumber) {

        niskoDeviceProgram.setProgramNumber( programNumber);
    }

    public int getStartDateDay() {
        return niskoDeviceProgram.getStartDateDay();
    }

    public void setStartDateDay(int startDateDay) {

        niskoDeviceProgram.setStartDateDay( startDateDay);
    }

    public int getStartDateMM() {
        return niskoDeviceProgram.getStartDateMM();
    }

    public void setStartDateMM(int startDateMM) {

        niskoDeviceProgram.setStartDateMM(startDateMM);
    }

    public int getEndDateDay() {
        return niskoDeviceProgram.getEndDateDay();
    }

    public void setEndDateDay(int endDateDay) {

        niskoDeviceProgram.setEndDateDay(endDateDay);
    }

    public int getEndDateMM() {
        return niskoDeviceProgram.getEndDateMM();
    }

    public void setEndDateMM(int endDateMM) {
        niskoDeviceProgram.setEndDateMM(endDateMM);
    }

    public int getStartTimeHH() {
        return niskoDeviceProgram.getStartTimeHH();
    }

    public void setStartTimeHH(int startTimeHH) {
        niskoDeviceProgram.setStartTimeHH(startTimeHH);
    }

    public int getStartTimeMins() {
        return niskoDeviceProgram.getStartTimeMins();
    }

    public void setStartTimeMins(int startTimeMins) {
        niskoDeviceProgram.setStartTimeMins(startTimeMins);
    }


    public boolean isActive() {
        return isActive;
    }


    public boolean isEmpty() {
        return isEmpty;
    }


    public boolean isEnable() {
        return isEnable;
    }


    /**
     * Updates the cached flag and the template together, so isEnable and the program stay in step.
     */
    public void setEnable(boolean enable) {
        isEnable = enable;
        niskoDeviceProgram.setEnable(enable);
    }


    public int getQuantityRemain() {
        return niskoDeviceProgram.getQuantityRemain();
    }


    public void setQuantityRemain(int quantityRemain) {
        niskoDeviceProgram.setQuantityRemain(quantityRemain);
    }


    public int getTimeRemain() {
        return niskoDeviceProgram.getTimeRemain();
    }


    public void setTimeRemain(int timeRemain) {
        niskoDeviceProgram.setTimeRemain(timeRemain);
    }


    public String getStartDate() {
        return niskoDeviceProgram.getStartDate();
    }


    public void setStartDate(String startDate) {
        niskoDeviceProgram.setStartDate(startDate);
    }
    public void setStartDate(byte date, byte mm) {

        niskoDeviceProgram.setStartDate( date ,mm);
    }


    public String getEndDate() {
        return niskoDeviceProgram.getEndDate();
    }


    public void setEndDate(String endDate) {
        niskoDeviceProgram.setEndDate(endDate);

    }

    public void setEndDate(byte date, byte mm) {

        niskoDeviceProgram.setEndDate( date ,mm);

    }

    public boolean[] getWorkingDays() {
        return niskoDeviceProgram.getWorkingDays();
    }


    public void setWorkingDays(int[] workingDays) {
        niskoDeviceProgram.setWorkingDays(workingDays);
    }


    public byte[] getmRawData() {
        return niskoDeviceProgram.getmRawData();
    }


    public void setmRawData(byte[] mRawData) {
        niskoDeviceProgram.setmRawData(mRawData);
    }


    public String getmSeason() {
        return niskoDeviceProgram.getmSeason();
    }


    public void setSeason(String season) {
        niskoDeviceProgram.setSeason(season);
    }

    public void setNiskoDeviceProgram(NiskoDeviceProgram niskoDeviceProgram) {
        this.niskoDeviceProgram = niskoDeviceProgram;
    }

    /**
     * Reduces the number p to p mod CYCLE_FOR_OPERATIONS. toWritingPrograms adds i times the cycle
     * back, giving slots p, p+C, p+2C for a cycle C.
     */
    private void setMainProgram(){
        this.niskoDeviceProgram.setProgramNumber(this.getProgramNumber() % NiskoDeviceBLEProtocol.CYCLE_FOR_OPERATIONS);
    }

    /**
     * A plain method, not an override of finalize; it calls the inherited finalize and prints any
     * throwable.
     */
    public void finalizer()  {
        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }




    ////////////////// operations //////////////////////////////

    public List<OperationData> getOperationDatas() {
        // Returns the live list, so a caller's edits change what toWritingPrograms writes.
        return operationDatas;
    }



    @Override
    public String toString() {
        return "ProgramOperationsAdapter{" +
                "factor=" + factor +
                ", niskoDeviceProgram=" + niskoDeviceProgram +
                ", isActive=" + isActive +
                ", isEmpty=" + isEmpty +
                ", isEnable=" + isEnable +
                ", operationDatas=" + operationDatas +
                '}';
    }


    /**
     * Exactly one of a repeat interval above zero and at least one picked weekday is required.
     * Example: a repeat of 3 with Monday ticked, or neither set, shows a toast and returns false.
     * At least one valid operation is also required.
     */
    public boolean isProgramValid( Context context){
        //check if there's an interval pick or pick one day at least
        boolean checkCycleToWork  = getmRepeateEveryXdays() > 0;
        boolean checkDaysToWork = oneDayPicked();

        if ((checkDaysToWork && checkCycleToWork) || (!checkDaysToWork && !checkCycleToWork)) {
            Toast.makeText(context, context.getString(R.string.msg_choose_day_or_interval), Toast.LENGTH_SHORT).show();
            return false;
        }

        //set the default dates of the program
        if (getmSeason().isEmpty()) {
            // This runs before the operation check, so default dates stay set even if validation
            // then fails.
            setDefaultDates();
        }

        // check if the program valid "not empty"
        int validOps = 0;
        for( OperationData op :operationDatas){
            if( ProgramOperationsAdapter.isOperationValid(op))
                validOps ++;

        }

        if( validOps < 1) {
            Toast.makeText(context, context.getString(R.string.msg_program_not_valid), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }


    /**
     * Stops at the first true day; an all-false or empty array gives false.
     */
    private boolean oneDayPicked(){
        boolean result = false;
        for (boolean day : getWorkingDays()) {
            if (day) {
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * Calendar months are zero-based, hence the +1. The end date is 364 days after today, so
     * across a non-leap span it falls on the day before the same date next year.
     */
    private void setDefaultDates(){
        Calendar calendar = Calendar.getInstance();
        setStartDateDay(calendar.get(Calendar.DAY_OF_MONTH));
        setStartDateMM(calendar.get(Calendar.MONTH) + 1);
        calendar.add(Calendar.DAY_OF_MONTH, 364);
        setEndDateDay(calendar.get(Calendar.DAY_OF_MONTH));
        setEndDateMM(calendar.get(Calendar.MONTH) + 1);
    }

    /**
     * Invalid operations are removed first so that valid ones fill the slots from 0. The array
     * always has MAX_OPERATIONS entries, and operations beyond that length are not written.
     */
    public NiskoDeviceProgram[] toWritingPrograms() {
        clearEmptyOperations( false);
        NiskoDeviceProgram[] niskoDevicePrograms = new NiskoDeviceProgram[ NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_OPERATIONS()];

        for (int i = 0; i < niskoDevicePrograms.length; i++) {
            NiskoDeviceProgram program;
            // Each slot's number is the base number plus i cycles, which reverses setMainProgram.
            int slotProgramNumber = getProgramNumber() + i * NiskoDeviceBLEProtocol.CYCLE_FOR_OPERATIONS;
            int opcode = NiskoDeviceBLEProtocol.PROGRAMS_WRITE_op;
            if(i < operationDatas.size()){
                // Each written program gets its own copy of the template bytes, so setters on one
                // slot do not alter the template or the other slots.
                byte[] raw = Arrays.copyOf(getmRawData(), getmRawData().length);
                program = new NiskoDeviceProgram(raw,  false);
                program.setEmpty( false);
                program.setEnable( true);
                program.setStartTime( operationDatas.get(i).getStartTime());

                program.setmDuration( operationDatas.get(i).getDuration());
                // Converts the displayed quantity back with the same factor the constructor
                // applied.
                program.setmQuantity( operationDatas.get(i).getUnfactoredQuantity( factor));

                program.setWorkingDays(getWorkingDays());
                program.setStartDateMM( getStartDateMM());
                program.setStartDateDay(getStartDateDay());
                program.setEndDateMM( getEndDateMM());
                program.setEndDateDay(getEndDateDay());
                program.setmRepeateEveryXdays( getmRepeateEveryXdays());
                program.setSolonoidId( getSolonoid());

            }else {
                // Slots with no operation are written as empty programs.
                program = NiskoDeviceProgram.getEmptyProgram(slotProgramNumber);
            }
            niskoDevicePrograms[i] = program ;
            // Set after both branches, so empty slots also get the write opcode and their slot
            // number.
            niskoDevicePrograms[i].setOpcode(opcode);
            niskoDevicePrograms[i].setProgramNumber( slotProgramNumber);
        }


        return niskoDevicePrograms;
    }
    /**
     * Needs a non-empty start time plus a non-empty duration or quantity display string; either
     * one of those is enough.
     */
    public static boolean isOperationValid( OperationData operationData){
        // valid when it has a start time and a duration or a quantity

        return  !operationData.getStartTime().isEmpty() &&
                ( !operationData.getDurationToUI().isEmpty() || !operationData.getQuantityToUI().isEmpty());

    }

//remove invalid operations, optionally pad the list with empty ones
    public void clearEmptyOperations(boolean toFill) {
        // Decrementing i after each removal rechecks the element that shifted into its place.
        // Example: for [valid, bad, bad, valid], both bad entries are removed at index 1, leaving
        // two valid entries.
        for( int i = 0 ; i<operationDatas.size() ; i++){
            if( !isOperationValid(operationDatas.get(i))){
                operationDatas.remove(i);
                i--;
            }
        }
        if (toFill) {
            fillEmptyOperations();
        }
    }

    /**
     * Pads with blank operations up to MAX_OPERATIONS; a list already at that size or larger gets
     * nothing added.
     */
    private void fillEmptyOperations(){
        Log.e("add  empty ops" ,"");

        for( int i =operationDatas.size() ; i< NiskoDeviceBLEProtocol.PROGRAM_NUMBER_ADAPTER.getMAX_OPERATIONS() ;i++){
            operationDatas.add(new OperationData());
        }
    }

}
