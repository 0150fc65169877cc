/*
 * Holds one hearing test result: per-ear level arrays indexed like AudiogramConstants.frequencies,
 * optional second arrays flagged by dectone, and a name, uuid, age, image number and creation
 * time. Instances come only from create or fromFileData. create copies caller input, checks array
 * lengths and assigns a new random uuid. fromFileData copies parsed file values and keeps the
 * stored uuid and date. Arrays for an untested ear stay null, clone copies every array, and
 * compareTo orders profiles newest first.
 */
package app.hearing;

import util.AudiogramConstants;
import util.Logger;

import java.util.Arrays;
import java.util.UUID;

/**
 * 청력 검사 프로파일을 나타내는 데이터 클래스입니다.
 */
public class Profile implements Comparable {

    /**
     * 검사된 귀 타입
     */
    public enum TestedEars {
        ONLY_LEFT,
        ONLY_RIGHT,
        BOTH
    }

    /**
     * Profile 생성을 위한 입력 데이터 클래스
     */
    public static class ProfileInput {
        /**
         * Chooses which level arrays create reads and checks; the arrays for the other ear are
         * ignored.
         */
        public TestedEars testedEars;
        /**
         * Preallocated to the frequency count, so create's length check passes unless a caller
         * replaces the array.
         */
        public double[] leftLevels = new double[AudiogramConstants.frequencies.length];
        public double[] rightLevels = new double[AudiogramConstants.frequencies.length];
        public String name;
        public String uuid;
        public int age;
        public int imageNumber;
        public long dateCreated;
    }

    /**
     * 파일에서 읽어들인 데이터 클래스
     */
    static class ProfileFileData extends ProfileInput {
        /**
         * Set by the reader when any level line carries a third value; fromFileData copies the
         * matching ear arrays only when it is true.
         */
        boolean dectoneFlag = false;
        double[] leftDectoneValues = new double[AudiogramConstants.frequencies.length];
        double[] rightDectoneValues = new double[AudiogramConstants.frequencies.length];
        /**
         * fromFileData reads age, uuid and creation date from these fields, not from the inherited
         * age, uuid and dateCreated.
         */
        int fileAge;
        String fileUuid;
        long fileDateCreated;
    }

    // === 데이터 필드 ===
    private double[] leftLevels;
    /**
     * Each level array is null when its ear was not tested; the dectone arrays are also null
     * unless dectone is true.
     */
    private double[] rightLevels;
    private double[] leftDectone;
    private double[] rightDectone;
    private String name;
    private String uuid;
    private int age;
    private int imageNumber;
    private long dateCreated;
    private TestedEars testedEars;
    private boolean dectone;

    /**
     * 생성자 - 외부에서 직접 생성 금지
     */
    private Profile() {
    }

    /**
     * 파일 데이터로부터 Profile 생성
     */
    static Profile fromFileData(ProfileFileData modelLoaded) {
        if (modelLoaded == null) {
            throw new NullPointerException("ModelLoaded = null");
        }

        Profile model = new Profile();

        model.testedEars = modelLoaded.testedEars;
        model.dectone = modelLoaded.dectoneFlag;

        // The ear choice decides which arrays are copied, so the arrays of an untested ear stay
        // null even though the file data holds zero-filled ones. A null testedEars falls through
        // to the exception.
        if (modelLoaded.testedEars == TestedEars.BOTH) {
            model.leftLevels = modelLoaded.leftLevels.clone();
            model.rightLevels = modelLoaded.rightLevels.clone();

            if (modelLoaded.dectoneFlag) {
                model.leftDectone = modelLoaded.leftDectoneValues.clone();
                model.rightDectone = modelLoaded.rightDectoneValues.clone();
            }
        } else if (modelLoaded.testedEars == TestedEars.ONLY_LEFT) {
            model.leftLevels = modelLoaded.leftLevels.clone();
            if (modelLoaded.dectoneFlag) {
                model.leftDectone = modelLoaded.leftDectoneValues.clone();
            }
        } else if (modelLoaded.testedEars == TestedEars.ONLY_RIGHT) {
            model.rightLevels = modelLoaded.rightLevels.clone();
            if (modelLoaded.dectoneFlag) {
                model.rightDectone = modelLoaded.rightDectoneValues.clone();
            }
        } else {
            throw new IllegalStateException("Unknown TestEars");
        }

        model.name = modelLoaded.name;
        model.age = modelLoaded.fileAge;
        model.uuid = modelLoaded.fileUuid;
        model.imageNumber = modelLoaded.imageNumber;
        model.dateCreated = modelLoaded.fileDateCreated;

        return model;
    }

    /**
     * ProfileInput으로부터 Profile 생성
     */
    public static Profile create(ProfileInput input) {
        Profile model = new Profile();

        model.copyLevels(input);

        model.testedEars = input.testedEars;
        model.dectone = false;
        model.age = input.age;
        // A new profile always gets a fresh random uuid and never carries dectone values.
        model.uuid = UUID.randomUUID().toString();
        model.name = input.name;
        model.imageNumber = input.imageNumber;
        // Stored in whole seconds: a clock reading of 5,250 ms gives 5.
        model.dateCreated = System.currentTimeMillis() / 1000L;

        return model;
    }

    /**
     * 디버그용 로그 출력
     */
    public static void printProfile(Profile profile, boolean printFlag) {
        // Does nothing unless printFlag is true; otherwise it logs every field, with untested
        // arrays shown as null.
        if (printFlag == false) return;
        Logger.log("Profile", "============================ printProfile ===============================", true);
        Logger.log("Profile", "left[]         = " + Arrays.toString(profile.leftLevels), true);
        Logger.log("Profile", "right[]        = " + Arrays.toString(profile.rightLevels), true);
        Logger.log("Profile", "leftDectone[]  = " + Arrays.toString(profile.leftDectone), true);
        Logger.log("Profile", "rightDectone[] = " + Arrays.toString(profile.rightDectone), true);
        Logger.log("Profile", "mTestedEars    = " + profile.getTestedEars().name(), true);
        Logger.log("Profile", "flagDectone    = " + profile.dectone, true);
        Logger.log("Profile", "name           = " + profile.getName(), true);
        Logger.log("Profile", "age           = " + String.valueOf(profile.getAge()), true);
        Logger.log("Profile", "uuid           = " + profile.getUuid(), true);
        Logger.log("Profile", "mImageNumber    = " + profile.getImageNumber(), true);
        Logger.log("Profile", "dateCreate     = " + profile.getDateCreated(), true);
    }

    /**
     * ProfileInput으로부터 레벨 배열 복사
     */
    private void copyLevels(ProfileInput input) {
        // A null testedEars makes this switch throw NullPointerException before any field is set.
        switch (input.testedEars) {
            case ONLY_LEFT:
                // Each tested ear's array must exist and hold exactly one value per frequency;
                // otherwise creation fails with IllegalArgumentException.
                if (input.leftLevels == null || input.leftLevels.length != AudiogramConstants.frequencies.length) {
                    throw new IllegalArgumentException("Filed to create Low Limits arrays");
                }
                this.leftLevels = input.leftLevels.clone();
                this.rightLevels = null;
                break;

            case ONLY_RIGHT:
                if (input.rightLevels == null || input.rightLevels.length != AudiogramConstants.frequencies.length) {
                    throw new IllegalArgumentException("Filed to create Low Limits arrays");
                }
                this.leftLevels = null;
                this.rightLevels = input.rightLevels.clone();
                break;

            case BOTH:
                if (input.leftLevels == null || input.leftLevels.length != AudiogramConstants.frequencies.length) {
                    throw new IllegalArgumentException("Filed to create Low Limits arrays");
                }
                if (input.rightLevels == null || input.rightLevels.length != AudiogramConstants.frequencies.length) {
                    throw new IllegalArgumentException("Filed to create Low Limits arrays");
                }
                this.leftLevels = input.leftLevels.clone();
                this.rightLevels = input.rightLevels.clone();
                break;
        }
    }

    /**
     * 프로파일 복제
     */
    @Override
    public Profile clone() {
        // Arrays are copied, so changes made through the clone's getters can't reach this profile;
        // strings and the enum are immutable and shared.
        Profile answer = new Profile();

        answer.leftLevels = this.leftLevels != null ? this.leftLevels.clone() : null;
        answer.rightLevels = this.rightLevels != null ? this.rightLevels.clone() : null;
        answer.leftDectone = this.leftDectone != null ? this.leftDectone.clone() : null;
        answer.rightDectone = this.rightDectone != null ? this.rightDectone.clone() : null;
        answer.age = this.age;
        answer.testedEars = this.testedEars;
        answer.dectone = this.dectone;
        answer.uuid = this.uuid;
        answer.name = this.name;
        answer.imageNumber = this.imageNumber;
        answer.dateCreated = this.dateCreated;

        return answer;
    }

    /**
     * 날짜 기준 정렬 비교
     */
    public int compareByDate(Profile another) {
        // Later dates compare as smaller, so sorting puts the newest first: for dates 200 and 100,
        // the profile dated 200 gets -1 and goes ahead.
        if (this.dateCreated > another.dateCreated) return -1;
        if (this.dateCreated < another.dateCreated) return 1;
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a Profile fails with ClassCastException.
        return compareByDate((Profile) o);
    }

    // === Getters ===
    public int getAge() {
        return age;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public boolean isDectone() {
        return dectone;
    }

    public int getImageNumber() {
        return imageNumber;
    }

    /**
     * Returns the stored array, not a copy, so writes through it change this profile; it is null
     * when the left ear was not tested.
     */
    public double[] getLeftLevels() {
        return leftLevels;
    }

    public double[] getLeftDectone() {
        return leftDectone;
    }

    public String getName() {
        return name;
    }

    public double[] getRightLevels() {
        return rightLevels;
    }

    public double[] getRightDectone() {
        return rightDectone;
    }

    public TestedEars getTestedEars() {
        return testedEars;
    }

    public String getUuid() {
        return uuid;
    }
}
