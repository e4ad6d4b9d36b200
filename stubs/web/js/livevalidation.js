/*
 * Stand-in for the LiveValidation browser library that the forms' scripts call (HtmlHelper
 * .buildLiveValidation): new LiveValidation(id), field.add(Validate.<rule>, options) with the rules
 * Presence, Format, Numericality, Length, Confirmation, Email and Custom, and the date helpers
 * isDate, compareDates and isCompareResultAcceptable. A failing field shows its message after the
 * field and keeps its form from being submitted.
 */
var Validate = {
  Presence: function (v, o) { return v.trim() !== '' || o.failureMessage; },
  Format: function (v, o) { return v === '' || o.pattern.test(v) !== !!o.negate || o.failureMessage; },
  Email: function (v, o) { return v === '' || /^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(v) || o.failureMessage; },
  Confirmation: function (v, o) { return v === document.getElementById(o.match).value || o.failureMessage; },
  Custom: function (v, o) { return o.against(v, o.args) || o.failureMessage; },
  Numericality: function (v, o) {
    if (v === '') return true;
    var n = Number(v);
    if (isNaN(n)) return o.notANumberMessage;
    if (o.onlyInteger && Math.floor(n) !== n) return o.notAnIntegerMessage;
    if (o.is !== undefined && n !== o.is) return o.wrongNumberMessage;
    if (o.minimum !== undefined && n < o.minimum) return o.tooLowMessage;
    if (o.maximum !== undefined && n > o.maximum) return o.tooHighMessage;
    return true;
  },
  Length: function (v, o) {
    if (o.is !== undefined && v.length !== o.is) return o.wrongLengthMessage;
    if (o.minimum !== undefined && v.length < o.minimum) return o.tooShortMessage;
    if (o.maximum !== undefined && v.length > o.maximum) return o.tooLongMessage;
    return true;
  }
};

function LiveValidation(id) {
  var self = this;
  this.element = document.getElementById(id);
  this.rules = [];
  this.message = document.createElement('span');
  this.message.className = 'LV_validation_message';
  this.element.parentNode.insertBefore(this.message, this.element.nextSibling);
  this.element.addEventListener('blur', function () { self.validate(); });
  if (this.element.form) {
    this.element.form.addEventListener('submit', function (e) { if (!self.validate()) e.preventDefault(); });
  }
}
LiveValidation.prototype.add = function (rule, options) { this.rules.push([rule, options || {}]); return this; };
LiveValidation.prototype.validate = function () {
  for (var i = 0; i < this.rules.length; i++) {
    var result = this.rules[i][0](this.element.value, this.rules[i][1]);
    if (result !== true) {
      this.message.textContent = result || '';
      return false;
    }
  }
  this.message.textContent = '';
  return true;
};

// A date of a Java pattern (dd, MM, yyyy, HH, mm, ss) as milliseconds; null when it does not match.
function parseDate(value, pattern) {
  var parts = {dd: 1, MM: 1, yyyy: 1970, HH: 0, mm: 0, ss: 0}, order = [];
  var regex = '^' + pattern.replace(/[.*+?^${}()|[\]\\\/]/g, '\\$&').replace(/yyyy|dd|MM|HH|mm|ss/g, function (t) { order.push(t); return t === 'yyyy' ? '(\\d{4})' : '(\\d{2})'; }) + '$';
  var m = new RegExp(regex).exec(value);
  if (!m) return null;
  order.forEach(function (t, i) { parts[t] = Number(m[i + 1]); });
  var d = new Date(parts.yyyy, parts.MM - 1, parts.dd, parts.HH, parts.mm, parts.ss);
  return d.getMonth() === parts.MM - 1 && d.getDate() === parts.dd && parts.HH < 24 && parts.mm < 60 && parts.ss < 60 ? d.getTime() : null;
}
function isDate(value, pattern) { return parseDate(value, pattern) !== null; }
// -1, 0 or 1 as the first date is before, equal to or after the second; null when one is no date.
function compareDates(v1, f1, v2, f2) {
  var a = parseDate(v1, f1), b = parseDate(v2, f2);
  return a === null || b === null ? null : (a < b ? -1 : a > b ? 1 : 0);
}
// Whether a comparison result is the expected one (GreaterThan, GreaterOrEquals, SmallerThan,
// SmallerOrEquals, Equals, NotEquals); an incomplete comparison is left to the server.
function isCompareResultAcceptable(expected, result) {
  if (result === null) return true;
  return {GreaterThan: result > 0, GreaterOrEquals: result >= 0, SmallerThan: result < 0, SmallerOrEquals: result <= 0,
    Equals: result === 0, NotEquals: result !== 0}[expected] !== false;
}
